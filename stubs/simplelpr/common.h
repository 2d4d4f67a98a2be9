/*
 * Stand-in for the native engine library (libSimpleLPR3.so) that the Java wrapper binds to through
 * JNA; the real engine cannot be had here. It does the work itself, through Tesseract (text) and
 * FFmpeg's libraries (video). This header holds what its parts share: reference counted objects,
 * error infos, the country table and weights, and string conversion.
 */
#ifndef SIMPLELPR_STAND_IN_COMMON_H
#define SIMPLELPR_STAND_IN_COMMON_H

#include <pthread.h>
#include <stdatomic.h>
#include <stddef.h>
#include <wchar.h>

#define EXPORT __attribute__((visibility("default")))

/* Every object starts with this header; it is freed by destroy when its last reference goes. */
typedef struct Obj {
	atomic_int refs;
	void (*destroy)(struct Obj *self);
} Obj;

void *obj_new(size_t size, void (*destroy)(Obj *self));
void *obj_ref(void *obj);
EXPORT void SIMPLELPR_ReferenceCounted_release(void *obj);

enum { ERR_INVALID_ARGUMENT = 1, ERR_IO = 2, ERR_UNSUPPORTED = 3, ERR_PRODUCT_KEY = 4 };

typedef struct {
	Obj base;
	int code;
	wchar_t *description;
} ErrorInfo;

ErrorInfo *error_new(int code, const char *fmt, ...);

/* Plate syntax: 'A' a letter, '9' a digit. */
typedef struct {
	const wchar_t *name;
	const wchar_t *iso;
	const char *syntax;
} Country;

#define NUM_COUNTRIES 6
extern const Country COUNTRIES[NUM_COUNTRIES];

/* Set weights wait in pending until realized. */
typedef struct {
	float realized[NUM_COUNTRIES];
	float pending[NUM_COUNTRIES];
} Weights;

typedef struct Engine {
	Obj base;
	pthread_mutex_t lock; /* guards weights */
	Weights weights;
	pthread_mutex_t errorLock;
	ErrorInfo *lastError;
} Engine;

/* Records err (taking its reference) as the engine's last error and returns 0. */
int engine_fail(Engine *engine, ErrorInfo *err);

void weights_init(Weights *w, const Weights *from);
int weights_get(Engine *engine, const Weights *w, const wchar_t *country, float *out);
int weights_set(Engine *engine, Weights *w, const wchar_t *country, float weight);
void weights_realize(Weights *w);

/* Both return a new malloc'd string, or NULL when it cannot be converted. */
char *utf8_from_wide(const wchar_t *ws);
wchar_t *wide_from_utf8(const char *s);

#endif
