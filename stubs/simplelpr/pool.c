/*
 * Stand-in for the native engine library (see common.h): processor pools. Each worker thread reads
 * with its own Tesseract; a launch waits for a free worker, and results queue until polled.
 */
#define _GNU_SOURCE
#include "common.h"

#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

typedef struct Job {
	struct Job *next;
	int streamId, requestId;
	double timestamp;
	Image image;
	int taken;
} Job;

typedef struct PoolResult {
	Obj base;
	struct PoolResult *next;
	int streamId, requestId;
	double timestamp;
	ErrorInfo *error;
	void *candidates;
} PoolResult;

typedef struct Pool {
	Obj base;
	Engine *engine;
	pthread_mutex_t lock;
	pthread_cond_t changed;
	Settings settings;
	int numWorkers, freeWorkers, started, stopping;
	pthread_t *threads;
	TessBaseAPI **readers;
	Job *jobs;		 /* launched, no result yet; oldest first */
	PoolResult *results; /* not polled yet; oldest first */
} Pool;

typedef struct {
	Pool *pool;
	TessBaseAPI *reader;
} Worker;

static void result_destroy(Obj *self)
{
	PoolResult *r = (PoolResult *)self;
	SIMPLELPR_ReferenceCounted_release(r->error);
	SIMPLELPR_ReferenceCounted_release(r->candidates);
}

static void job_free(Job *job)
{
	free((wchar_t *)job->image.fileName);
	SIMPLELPR_ReferenceCounted_release(job->image.frame);
	free(job);
}

static Job *next_untaken(Pool *p)
{
	Job *job = p->jobs;
	while (job && job->taken)
		job = job->next;
	return job;
}

static void *worker_main(void *arg)
{
	Worker *w = arg;
	Pool *p = w->pool;
	pthread_mutex_lock(&p->lock);
	for (;;) {
		Job *job;
		while (!p->stopping && !(job = next_untaken(p)))
			pthread_cond_wait(&p->changed, &p->lock);
		if (p->stopping)
			break;
		job->taken = 1;
		Settings settings = p->settings;
		pthread_mutex_unlock(&p->lock);

		PoolResult *r = obj_new(sizeof(PoolResult), result_destroy);
		r->streamId = job->streamId;
		r->requestId = job->requestId;
		r->timestamp = job->timestamp;
		r->candidates = read_plates(w->reader, &settings, &job->image, &r->error);

		pthread_mutex_lock(&p->lock);
		Job **link = &p->jobs;
		while (*link != job)
			link = &(*link)->next;
		*link = job->next;
		PoolResult **tail = &p->results;
		while (*tail)
			tail = &(*tail)->next;
		*tail = r;
		p->freeWorkers++;
		pthread_cond_broadcast(&p->changed);
		pthread_mutex_unlock(&p->lock);
		job_free(job);
		pthread_mutex_lock(&p->lock);
	}
	pthread_mutex_unlock(&p->lock);
	free(w);
	return NULL;
}

static void pool_destroy(Obj *self)
{
	Pool *p = (Pool *)self;
	pthread_mutex_lock(&p->lock);
	p->stopping = 1;
	pthread_cond_broadcast(&p->changed);
	pthread_mutex_unlock(&p->lock);
	for (int i = 0; i < p->started; i++)
		pthread_join(p->threads[i], NULL);
	for (int i = 0; i < p->numWorkers; i++)
		reader_destroy(p->readers[i]);
	while (p->jobs) {
		Job *job = p->jobs;
		p->jobs = job->next;
		job_free(job);
	}
	while (p->results) {
		PoolResult *r = p->results;
		p->results = r->next;
		SIMPLELPR_ReferenceCounted_release(r);
	}
	free(p->threads);
	free(p->readers);
	pthread_cond_destroy(&p->changed);
	pthread_mutex_destroy(&p->lock);
	SIMPLELPR_ReferenceCounted_release(p->engine);
}

EXPORT Pool *SIMPLELPR_createProcessorPool(Engine *engine, int numThreads)
{
	if (numThreads < 0) {
		engine_fail(engine, error_new(ERR_INVALID_ARGUMENT, "processor count %d is negative", numThreads));
		return NULL;
	}
	Pool *p = obj_new(sizeof(Pool), pool_destroy);
	p->engine = obj_ref(engine);
	pthread_mutex_init(&p->lock, NULL);
	pthread_cond_init(&p->changed, NULL);
	settings_init(&p->settings, engine);
	p->numWorkers = numThreads ? numThreads : (int)sysconf(_SC_NPROCESSORS_ONLN);
	p->threads = calloc(p->numWorkers, sizeof(pthread_t));
	p->readers = calloc(p->numWorkers, sizeof(TessBaseAPI *));
	for (int i = 0; i < p->numWorkers; i++) {
		Worker *w = malloc(sizeof(Worker));
		w->pool = p;
		w->reader = p->readers[i] = reader_create();
		if (!w->reader || pthread_create(&p->threads[i], NULL, worker_main, w)) {
			free(w);
			engine_fail(engine, error_new(ERR_IO, "cannot start the pool's processor %d", i));
			SIMPLELPR_ReferenceCounted_release(p);
			return NULL;
		}
		p->started++;
	}
	p->freeWorkers = p->numWorkers;
	return p;
}

/* With the lock held: waits until ready() or the timeout in ms passes (0: no wait, -1: none). */
static int wait_for(Pool *p, int (*ready)(Pool *p, int arg), int arg, int timeoutMs)
{
	struct timespec deadline;
	clock_gettime(CLOCK_REALTIME, &deadline);
	deadline.tv_sec += timeoutMs / 1000;
	deadline.tv_nsec += (long)(timeoutMs % 1000) * 1000000L;
	if (deadline.tv_nsec >= 1000000000L) {
		deadline.tv_sec++;
		deadline.tv_nsec -= 1000000000L;
	}
	while (!ready(p, arg)) {
		if (timeoutMs == 0)
			return 0;
		if (timeoutMs < 0)
			pthread_cond_wait(&p->changed, &p->lock);
		else if (pthread_cond_timedwait(&p->changed, &p->lock, &deadline) == ETIMEDOUT)
			return ready(p, arg);
	}
	return 1;
}

static int has_free_worker(Pool *p, int unused)
{
	(void)unused;
	return p->freeWorkers > 0;
}

static int launch(Pool *p, int streamId, int requestId, double timestamp, int timeoutMs, const Image *image)
{
	pthread_mutex_lock(&p->lock);
	if (!wait_for(p, has_free_worker, 0, timeoutMs)) {
		pthread_mutex_unlock(&p->lock);
		return 0;
	}
	Job *job = calloc(1, sizeof(Job));
	job->streamId = streamId;
	job->requestId = requestId;
	job->timestamp = image->frame ? image->frame->timestamp : timestamp;
	job->image = *image;
	job->image.fileName = image->fileName ? wcsdup(image->fileName) : NULL;
	obj_ref(image->frame);
	Job **tail = &p->jobs;
	while (*tail)
		tail = &(*tail)->next;
	*tail = job;
	p->freeWorkers--;
	pthread_cond_broadcast(&p->changed);
	pthread_mutex_unlock(&p->lock);
	return 1;
}

EXPORT int SIMPLELPR_ProcessorPool_launchAnalyzeFile(Pool *p, int streamId, int requestId, double timestamp,
	int timeoutMs, const wchar_t *fileName)
{
	Image image = { .fileName = fileName };
	return launch(p, streamId, requestId, timestamp, timeoutMs, &image);
}

EXPORT int SIMPLELPR_ProcessorPool_launchAnalyzeEncImage(Pool *p, int streamId, int requestId, double timestamp,
	int timeoutMs, const void *data, int size)
{
	Image image = { .data = data, .size = size };
	return launch(p, streamId, requestId, timestamp, timeoutMs, &image);
}

EXPORT int SIMPLELPR_ProcessorPool_launchAnalyzeBuffer(Pool *p, int streamId, int requestId, double timestamp,
	int timeoutMs, const void *data, int widthStep, int width, int height)
{
	Image image = { .data = data, .widthStep = widthStep, .width = width, .height = height, .channels = 1 };
	return launch(p, streamId, requestId, timestamp, timeoutMs, &image);
}

EXPORT int SIMPLELPR_ProcessorPool_launchAnalyzeBuffer_C3(Pool *p, int streamId, int requestId, double timestamp,
	int timeoutMs, const void *data, int widthStep, int width, int height, float w0, float w1, float w2)
{
	Image image = { .data = data, .widthStep = widthStep, .width = width, .height = height, .channels = 3,
		.weights = { w0, w1, w2 } };
	return launch(p, streamId, requestId, timestamp, timeoutMs, &image);
}

EXPORT int SIMPLELPR_ProcessorPool_launchAnalyzeBuffer_C4(Pool *p, int streamId, int requestId, double timestamp,
	int timeoutMs, const void *data, int widthStep, int width, int height, float w0, float w1, float w2)
{
	Image image = { .data = data, .widthStep = widthStep, .width = width, .height = height, .channels = 4,
		.weights = { w0, w1, w2 } };
	return launch(p, streamId, requestId, timestamp, timeoutMs, &image);
}

EXPORT int SIMPLELPR_ProcessorPool_launchAnalyzeVideoFrame(Pool *p, int streamId, int requestId, int timeoutMs,
	VideoFrame *frame, const int *roi)
{
	Image image = { .frame = frame, .hasRoi = roi != NULL };
	if (roi)
		memcpy(image.roi, roi, sizeof image.roi);
	return launch(p, streamId, requestId, 0, timeoutMs, &image);
}

static PoolResult **find_result(Pool *p, int streamId)
{
	PoolResult **link = &p->results;
	while (*link && streamId != -1 && (*link)->streamId != streamId)
		link = &(*link)->next;
	return link;
}

static int has_result(Pool *p, int streamId)
{
	return *find_result(p, streamId) != NULL;
}

EXPORT PoolResult *SIMPLELPR_ProcessorPool_pollNextResult(Pool *p, int streamId, int timeoutMs)
{
	PoolResult *r = NULL;
	pthread_mutex_lock(&p->lock);
	if (wait_for(p, has_result, streamId, timeoutMs)) {
		PoolResult **link = find_result(p, streamId);
		r = *link;
		*link = r->next;
		r->next = NULL;
	}
	pthread_mutex_unlock(&p->lock);
	return r;
}

EXPORT int SIMPLELPR_ProcessorPool_ongoingRequestCount_get(Pool *p, int streamId)
{
	int count = 0;
	pthread_mutex_lock(&p->lock);
	for (Job *job = p->jobs; job; job = job->next)
		count += streamId == -1 || job->streamId == streamId;
	pthread_mutex_unlock(&p->lock);
	return count;
}

EXPORT int SIMPLELPR_ProcessorPoolResult_streamId_get(PoolResult *r)
{
	return r->streamId;
}

EXPORT int SIMPLELPR_ProcessorPoolResult_requestId_get(PoolResult *r)
{
	return r->requestId;
}

EXPORT double SIMPLELPR_ProcessorPoolResult_timestamp_get(PoolResult *r)
{
	return r->timestamp;
}

EXPORT ErrorInfo *SIMPLELPR_ProcessorPoolResult_errorInfo_get(PoolResult *r)
{
	return obj_ref(r->error);
}

EXPORT void *SIMPLELPR_ProcessorPoolResult_candidates_get(PoolResult *r)
{
	return obj_ref(r->candidates);
}

/* ---- settings, as a processor's ---- */

EXPORT int SIMPLELPR_ProcessorPool_countryFromStringWeight_get(Pool *p, const wchar_t *country, float *weight)
{
	pthread_mutex_lock(&p->lock);
	int ok = weights_get(p->engine, &p->settings.weights, country, weight);
	pthread_mutex_unlock(&p->lock);
	return ok;
}

EXPORT int SIMPLELPR_ProcessorPool_countryFromStringWeight_set(Pool *p, const wchar_t *country, float weight)
{
	pthread_mutex_lock(&p->lock);
	int ok = weights_set(p->engine, &p->settings.weights, country, weight);
	pthread_mutex_unlock(&p->lock);
	return ok;
}

EXPORT int SIMPLELPR_ProcessorPool_realizeCountryWeights(Pool *p)
{
	pthread_mutex_lock(&p->lock);
	weights_realize(&p->settings.weights);
	pthread_mutex_unlock(&p->lock);
	return 1;
}

EXPORT float SIMPLELPR_ProcessorPool_contrastSensitivityFactor_get(Pool *p)
{
	return p->settings.contrastSensitivity;
}

EXPORT int SIMPLELPR_ProcessorPool_contrastSensitivityFactor_set(Pool *p, float factor)
{
	if (!(factor >= 0 && factor <= 1))
		return engine_fail(p->engine, error_new(ERR_INVALID_ARGUMENT,
			"contrast sensitivity factor %g is outside 0..1", factor));
	pthread_mutex_lock(&p->lock);
	p->settings.contrastSensitivity = factor;
	pthread_mutex_unlock(&p->lock);
	return 1;
}

EXPORT int SIMPLELPR_ProcessorPool_plateRegionDetectionEnabled_get(Pool *p)
{
	return p->settings.plateRegionDetection;
}

EXPORT void SIMPLELPR_ProcessorPool_plateRegionDetectionEnabled_set(Pool *p, int enabled)
{
	pthread_mutex_lock(&p->lock);
	p->settings.plateRegionDetection = enabled != 0;
	pthread_mutex_unlock(&p->lock);
}

EXPORT int SIMPLELPR_ProcessorPool_cropToPlateRegionEnabled_get(Pool *p)
{
	return p->settings.cropToPlateRegion;
}

EXPORT void SIMPLELPR_ProcessorPool_cropToPlateRegionEnabled_set(Pool *p, int enabled)
{
	pthread_mutex_lock(&p->lock);
	p->settings.cropToPlateRegion = enabled != 0;
	pthread_mutex_unlock(&p->lock);
}
