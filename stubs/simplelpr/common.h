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
#include <stdint.h>
#include <wchar.h>

#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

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

/* ---- reading plates (reader.c) ---- */

/* What a processor, and each processor of a pool, is set to. */
typedef struct {
	Weights weights;
	float contrastSensitivity;
	int plateRegionDetection;
	int cropToPlateRegion;
} Settings;

void settings_init(Settings *s, Engine *engine);

typedef struct VideoFrame {
	Obj base;
	int sequenceNumber;
	double timestamp;
	int format; /* 0 GRAY8, 1 BGR24 */
	int width, height, widthStep;
	uint8_t *data;
} VideoFrame;

/* A new frame of the format (0 GRAY8, 1 BGR24) and size, and one scaled from another (video.c). */
VideoFrame *frame_new(int format, int width, int height);
VideoFrame *frame_scaled(const VideoFrame *from, int width, int height);

/* An image to analyze: a file, an encoded image in memory, a raw buffer of 1, 3 or 4 channels, or a
 * video frame, with an optional region of interest. */
typedef struct {
	const wchar_t *fileName;
	const void *data;
	int size;
	int widthStep, width, height, channels;
	float weights[3];
	VideoFrame *frame;
	int hasRoi;
	int roi[4];
} Image;

/* Read results: a candidate has one match per country whose syntax its text fits. */
typedef struct {
	float fConfidence;
	int left, top, width, height;
	wchar_t glyph;
} Element; /* the layout the Java side reads */

typedef struct {
	Obj base;
	wchar_t *text;
	const Country *country;
	float confidence;
	int box[4];
	int numElements;
	Element *elements;
} CountryMatch;

typedef struct {
	Obj base;
	int brightBackground;
	int box[4];
	float regionConfidence;
	int vertices[8];
	int numMatches;
	CountryMatch *matches[NUM_COUNTRIES];
} Candidate;

typedef struct Candidates {
	Obj base;
	int count;
	Candidate **items;
} Candidates;

/* A Tesseract reader set up for plates, or NULL when its data cannot be loaded. */
TessBaseAPI *reader_create(void);
void reader_destroy(TessBaseAPI *api);
/* The candidates read from image, or NULL with *err set. */
Candidates *read_plates(TessBaseAPI *api, const Settings *settings, const Image *image, ErrorInfo **err);

/* Both return a new malloc'd string, or NULL when it cannot be converted. */
char *utf8_from_wide(const wchar_t *ws);
wchar_t *wide_from_utf8(const char *s);

#endif
