/*
 * Stand-in for the native engine library (see common.h): processors, which read plates from files,
 * encoded images, raw buffers and video frames, each with its own Tesseract reader and settings.
 */
#include "common.h"

#include <stdlib.h>
#include <string.h>

typedef struct {
	Obj base;
	Engine *engine;
	pthread_mutex_t lock;
	Settings settings;
	TessBaseAPI *api;
} Processor;

static void processor_destroy(Obj *self)
{
	Processor *p = (Processor *)self;
	reader_destroy(p->api);
	pthread_mutex_destroy(&p->lock);
	SIMPLELPR_ReferenceCounted_release(p->engine);
}

EXPORT Processor *SIMPLELPR_createProcessor(Engine *engine)
{
	TessBaseAPI *api = reader_create();
	if (!api) {
		engine_fail(engine, error_new(ERR_IO, "cannot load Tesseract's English data"));
		return NULL;
	}
	Processor *p = obj_new(sizeof(Processor), processor_destroy);
	p->engine = obj_ref(engine);
	p->api = api;
	pthread_mutex_init(&p->lock, NULL);
	settings_init(&p->settings, engine);
	return p;
}

EXPORT int SIMPLELPR_Processor_countryFromStringWeight_get(Processor *p, const wchar_t *country, float *weight)
{
	pthread_mutex_lock(&p->lock);
	int ok = weights_get(p->engine, &p->settings.weights, country, weight);
	pthread_mutex_unlock(&p->lock);
	return ok;
}

EXPORT int SIMPLELPR_Processor_countryFromStringWeight_set(Processor *p, const wchar_t *country, float weight)
{
	pthread_mutex_lock(&p->lock);
	int ok = weights_set(p->engine, &p->settings.weights, country, weight);
	pthread_mutex_unlock(&p->lock);
	return ok;
}

EXPORT int SIMPLELPR_Processor_realizeCountryWeights(Processor *p)
{
	pthread_mutex_lock(&p->lock);
	weights_realize(&p->settings.weights);
	pthread_mutex_unlock(&p->lock);
	return 1;
}

EXPORT float SIMPLELPR_Processor_contrastSensitivityFactor_get(Processor *p)
{
	return p->settings.contrastSensitivity;
}

EXPORT int SIMPLELPR_Processor_contrastSensitivityFactor_set(Processor *p, float factor)
{
	if (!(factor >= 0 && factor <= 1))
		return engine_fail(p->engine, error_new(ERR_INVALID_ARGUMENT,
			"contrast sensitivity factor %g is outside 0..1", factor));
	p->settings.contrastSensitivity = factor;
	return 1;
}

EXPORT int SIMPLELPR_Processor_plateRegionDetectionEnabled_get(Processor *p)
{
	return p->settings.plateRegionDetection;
}

EXPORT void SIMPLELPR_Processor_plateRegionDetectionEnabled_set(Processor *p, int enabled)
{
	p->settings.plateRegionDetection = enabled != 0;
}

EXPORT int SIMPLELPR_Processor_cropToPlateRegionEnabled_get(Processor *p)
{
	return p->settings.cropToPlateRegion;
}

EXPORT void SIMPLELPR_Processor_cropToPlateRegionEnabled_set(Processor *p, int enabled)
{
	p->settings.cropToPlateRegion = enabled != 0;
}

static void *analyze(Processor *p, const Image *image)
{
	ErrorInfo *err = NULL;
	pthread_mutex_lock(&p->lock);
	void *candidates = read_plates(p->api, &p->settings, image, &err);
	pthread_mutex_unlock(&p->lock);
	if (!candidates)
		engine_fail(p->engine, err);
	return candidates;
}

EXPORT void *SIMPLELPR_Processor_analyzeFile(Processor *p, const wchar_t *fileName)
{
	Image image = { .fileName = fileName };
	return analyze(p, &image);
}

EXPORT void *SIMPLELPR_Processor_analyzeEncImage(Processor *p, const void *data, int size)
{
	Image image = { .data = data, .size = size };
	return analyze(p, &image);
}

EXPORT void *SIMPLELPR_Processor_analyzeBuffer(Processor *p, const void *data, int widthStep, int width, int height)
{
	Image image = { .data = data, .widthStep = widthStep, .width = width, .height = height, .channels = 1 };
	return analyze(p, &image);
}

EXPORT void *SIMPLELPR_Processor_analyzeBuffer_C3(Processor *p, const void *data, int widthStep, int width,
	int height, float w0, float w1, float w2)
{
	Image image = { .data = data, .widthStep = widthStep, .width = width, .height = height, .channels = 3,
		.weights = { w0, w1, w2 } };
	return analyze(p, &image);
}

EXPORT void *SIMPLELPR_Processor_analyzeBuffer_C4(Processor *p, const void *data, int widthStep, int width,
	int height, float w0, float w1, float w2)
{
	Image image = { .data = data, .widthStep = widthStep, .width = width, .height = height, .channels = 4,
		.weights = { w0, w1, w2 } };
	return analyze(p, &image);
}

EXPORT void *SIMPLELPR_Processor_analyzeVideoFrame(Processor *p, VideoFrame *frame, const int *roi)
{
	Image image = { .frame = frame, .hasRoi = roi != NULL };
	if (roi)
		memcpy(image.roi, roi, sizeof image.roi);
	return analyze(p, &image);
}
