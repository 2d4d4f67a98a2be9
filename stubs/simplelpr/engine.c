/*
 * Stand-in for the native engine library (see common.h): reference counting, error infos, engine
 * setup, version, countries and their weights, product key and last errors.
 */
#define _GNU_SOURCE
#include "common.h"

#include <locale.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SETUP_PARMS_GUARD 1095651416

typedef struct {
	int cudaDeviceId;
	int enableImageProcessingWithGPU;
	int enableClassificationWithGPU;
	int maxConcurrentImageProcessingOps;
	int guard;
} EngineSetupParms;

const Country COUNTRIES[NUM_COUNTRIES] = {
	{ L"Spain", L"ES", "9999AAA" },
	{ L"France", L"FR", "AA999AA" },
	{ L"Italy", L"IT", "AA999AA" },
	{ L"United Kingdom", L"GB", "AA99AAA" },
	{ L"Portugal", L"PT", "AA99AA" },
	{ L"Brazil", L"BR", "AAA9A99" },
};

static const int VERSION[4] = { 3, 0, 0, 0 };

/* ---- reference counting ---- */

void *obj_new(size_t size, void (*destroy)(Obj *self))
{
	Obj *obj = calloc(1, size);
	atomic_init(&obj->refs, 1);
	obj->destroy = destroy;
	return obj;
}

void *obj_ref(void *obj)
{
	if (obj)
		atomic_fetch_add(&((Obj *)obj)->refs, 1);
	return obj;
}

EXPORT void SIMPLELPR_ReferenceCounted_release(void *obj)
{
	Obj *o = obj;
	if (o && atomic_fetch_sub(&o->refs, 1) == 1) {
		if (o->destroy)
			o->destroy(o);
		free(o);
	}
}

/* ---- strings ---- */

static locale_t utf8Locale;
static pthread_once_t utf8Once = PTHREAD_ONCE_INIT;

static void make_utf8_locale(void)
{
	utf8Locale = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t)0);
}

char *utf8_from_wide(const wchar_t *ws)
{
	pthread_once(&utf8Once, make_utf8_locale);
	locale_t old = uselocale(utf8Locale);
	size_t n = wcstombs(NULL, ws, 0);
	char *s = n == (size_t)-1 ? NULL : malloc(n + 1);
	if (s)
		wcstombs(s, ws, n + 1);
	uselocale(old);
	return s;
}

wchar_t *wide_from_utf8(const char *s)
{
	pthread_once(&utf8Once, make_utf8_locale);
	locale_t old = uselocale(utf8Locale);
	size_t n = mbstowcs(NULL, s, 0);
	wchar_t *ws = n == (size_t)-1 ? NULL : malloc((n + 1) * sizeof(wchar_t));
	if (ws)
		mbstowcs(ws, s, n + 1);
	uselocale(old);
	return ws;
}

/* ---- errors ---- */

static void error_destroy(Obj *self)
{
	free(((ErrorInfo *)self)->description);
}

ErrorInfo *error_new(int code, const char *fmt, ...)
{
	ErrorInfo *err = obj_new(sizeof(ErrorInfo), error_destroy);
	char *text;
	va_list args;
	va_start(args, fmt);
	if (vasprintf(&text, fmt, args) < 0)
		text = NULL;
	va_end(args);
	err->code = code;
	err->description = text ? wide_from_utf8(text) : NULL;
	free(text);
	return err;
}

EXPORT int SIMPLELPR_ErrorInfo_errorCode_get(ErrorInfo *err)
{
	return err->code;
}

EXPORT const wchar_t *SIMPLELPR_ErrorInfo_description_get(ErrorInfo *err)
{
	return err->description;
}

/* Hands out the error in *slot as a new reference, and clears the slot when asked to. */
static ErrorInfo *take_error(pthread_mutex_t *lock, ErrorInfo **slot, int clear)
{
	pthread_mutex_lock(lock);
	ErrorInfo *err = obj_ref(*slot);
	if (clear && *slot) {
		SIMPLELPR_ReferenceCounted_release(*slot);
		*slot = NULL;
	}
	pthread_mutex_unlock(lock);
	return err;
}

static pthread_mutex_t globalLock = PTHREAD_MUTEX_INITIALIZER;
static ErrorInfo *globalError;

static void *global_fail(ErrorInfo *err)
{
	pthread_mutex_lock(&globalLock);
	SIMPLELPR_ReferenceCounted_release(globalError);
	globalError = err;
	pthread_mutex_unlock(&globalLock);
	return NULL;
}

EXPORT ErrorInfo *SIMPLELPR_lastGlobalError_get(int clear)
{
	return take_error(&globalLock, &globalError, clear);
}

int engine_fail(Engine *engine, ErrorInfo *err)
{
	pthread_mutex_lock(&engine->errorLock);
	SIMPLELPR_ReferenceCounted_release(engine->lastError);
	engine->lastError = err;
	pthread_mutex_unlock(&engine->errorLock);
	return 0;
}

EXPORT ErrorInfo *SIMPLELPR_lastError_get(Engine *engine, int clear)
{
	return take_error(&engine->errorLock, &engine->lastError, clear);
}

/* ---- countries and weights ---- */

static int country_find(const wchar_t *country)
{
	for (int i = 0; country && i < NUM_COUNTRIES; i++)
		if (!wcscmp(country, COUNTRIES[i].iso) || !wcscmp(country, COUNTRIES[i].name))
			return i;
	return -1;
}

static int unknown_country(Engine *engine, const wchar_t *country)
{
	char *name = country ? utf8_from_wide(country) : NULL;
	engine_fail(engine, error_new(ERR_INVALID_ARGUMENT, "unknown country '%s'", name ? name : ""));
	free(name);
	return 0;
}

void weights_init(Weights *w, const Weights *from)
{
	for (int i = 0; i < NUM_COUNTRIES; i++)
		w->realized[i] = w->pending[i] = from ? from->realized[i] : 1.0f;
}

int weights_get(Engine *engine, const Weights *w, const wchar_t *country, float *out)
{
	int i = country_find(country);
	if (i < 0)
		return unknown_country(engine, country);
	*out = w->pending[i];
	return 1;
}

int weights_set(Engine *engine, Weights *w, const wchar_t *country, float weight)
{
	int i = country_find(country);
	if (i < 0)
		return unknown_country(engine, country);
	if (!(weight >= 0))
		return engine_fail(engine, error_new(ERR_INVALID_ARGUMENT, "country weight %g is negative", weight));
	w->pending[i] = weight;
	return 1;
}

void weights_realize(Weights *w)
{
	memcpy(w->realized, w->pending, sizeof w->realized);
}

/* ---- engine ---- */

static void engine_destroy(Obj *self)
{
	Engine *engine = (Engine *)self;
	SIMPLELPR_ReferenceCounted_release(engine->lastError);
	pthread_mutex_destroy(&engine->lock);
	pthread_mutex_destroy(&engine->errorLock);
}

EXPORT Engine *SIMPLELPR_Setup(const EngineSetupParms *parms)
{
	if (!parms || parms->guard != SETUP_PARMS_GUARD)
		return global_fail(error_new(ERR_INVALID_ARGUMENT, "setup parameters carry no valid guard"));
	if (parms->enableImageProcessingWithGPU || parms->enableClassificationWithGPU)
		return global_fail(error_new(ERR_UNSUPPORTED, "no GPU is available on this machine"));
	Engine *engine = obj_new(sizeof(Engine), engine_destroy);
	pthread_mutex_init(&engine->lock, NULL);
	pthread_mutex_init(&engine->errorLock, NULL);
	weights_init(&engine->weights, NULL);
	return engine;
}

EXPORT int SIMPLELPR_versionNumber_get(Engine *engine, int version[4])
{
	(void)engine;
	memcpy(version, VERSION, sizeof VERSION);
	return 1;
}

EXPORT int SIMPLELPR_numSupportedCountries_get(Engine *engine)
{
	(void)engine;
	return NUM_COUNTRIES;
}

EXPORT int SIMPLELPR_countryCode_get(Engine *engine, int index, const wchar_t **code)
{
	if (index < 0 || index >= NUM_COUNTRIES)
		return engine_fail(engine, error_new(ERR_INVALID_ARGUMENT, "country index %d out of range", index));
	*code = COUNTRIES[index].iso;
	return 1;
}

EXPORT int SIMPLELPR_countryFromStringWeight_get(Engine *engine, const wchar_t *country, float *weight)
{
	pthread_mutex_lock(&engine->lock);
	int ok = weights_get(engine, &engine->weights, country, weight);
	pthread_mutex_unlock(&engine->lock);
	return ok;
}

EXPORT int SIMPLELPR_countryFromStringWeight_set(Engine *engine, const wchar_t *country, float weight)
{
	pthread_mutex_lock(&engine->lock);
	int ok = weights_set(engine, &engine->weights, country, weight);
	pthread_mutex_unlock(&engine->lock);
	return ok;
}

EXPORT int SIMPLELPR_realizeCountryWeights(Engine *engine)
{
	pthread_mutex_lock(&engine->lock);
	weights_realize(&engine->weights);
	pthread_mutex_unlock(&engine->lock);
	return 1;
}

/* The stand-in accepts no product key; everything works without one. */
EXPORT int SIMPLELPR_productKeyFromFile_set(Engine *engine, const wchar_t *fileName)
{
	char *path = fileName ? utf8_from_wide(fileName) : NULL;
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (f)
		fclose(f);
	engine_fail(engine, f ? error_new(ERR_PRODUCT_KEY, "product key not valid")
		: error_new(ERR_IO, "cannot read product key file '%s'", path ? path : ""));
	free(path);
	return 0;
}
