/*
 * Stand-in for the native engine library (see common.h): reading plates. Images are decoded and
 * turned gray with Leptonica, text lines are read by Tesseract, and each line whose text fits a
 * country's plate syntax becomes a candidate with one match per such country.
 */
#define _GNU_SOURCE
#include "common.h"

#include <stdlib.h>
#include <string.h>
#include <unistd.h>

void settings_init(Settings *s, Engine *engine)
{
	pthread_mutex_lock(&engine->lock);
	weights_init(&s->weights, &engine->weights);
	pthread_mutex_unlock(&engine->lock);
	s->contrastSensitivity = 0;
	s->plateRegionDetection = 1;
	s->cropToPlateRegion = 0;
}

TessBaseAPI *reader_create(void)
{
	setMsgSeverity(L_SEVERITY_NONE);
	TessBaseAPI *api = TessBaseAPICreate();
	if (TessBaseAPIInit3(api, NULL, "eng") != 0) {
		TessBaseAPIDelete(api);
		return NULL;
	}
	TessBaseAPISetVariable(api, "tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
	TessBaseAPISetVariable(api, "debug_file", "/dev/null");
	return api;
}

void reader_destroy(TessBaseAPI *api)
{
	if (api) {
		TessBaseAPIEnd(api);
		TessBaseAPIDelete(api);
	}
}

/* ---- images ---- */

static PIX *gray_from_buffer(const uint8_t *data, int widthStep, int width, int height, int channels,
	const float *weights)
{
	PIX *pix = pixCreate(width, height, 8);
	if (!pix)
		return NULL;
	l_uint32 *lines = pixGetData(pix);
	int wpl = pixGetWpl(pix);
	for (int y = 0; y < height; y++) {
		const uint8_t *row = data + (size_t)y * widthStep;
		for (int x = 0; x < width; x++) {
			float v = row[x * channels];
			if (channels > 1) {
				const uint8_t *px = row + x * channels;
				v = weights[0] * px[0] + weights[1] * px[1] + weights[2] * px[2];
			}
			SET_DATA_BYTE(lines + y * wpl, x, v < 0 ? 0 : v > 255 ? 255 : (int)(v + 0.5f));
		}
	}
	return pix;
}

static const float BGR_LUMINANCE[3] = { 0.114f, 0.587f, 0.299f };

static PIX *load_gray(const Image *image, ErrorInfo **err)
{
	PIX *decoded = NULL;
	if (image->frame) {
		VideoFrame *f = image->frame;
		return gray_from_buffer(f->data, f->widthStep, f->width, f->height, f->format ? 3 : 1, BGR_LUMINANCE);
	} else if (image->fileName) {
		char *path = utf8_from_wide(image->fileName);
		decoded = path ? pixRead(path) : NULL;
		if (!decoded)
			*err = error_new(ERR_IO, access(path ? path : "", R_OK) ? "cannot open image file '%s'"
				: "cannot decode image file '%s'", path ? path : "");
		free(path);
	} else if (!image->channels) {
		decoded = pixReadMem(image->data, image->size);
		if (!decoded)
			*err = error_new(ERR_INVALID_ARGUMENT, "cannot decode the encoded image");
	} else {
		if (!image->data || image->width <= 0 || image->height <= 0
			|| image->widthStep < image->width * image->channels) {
			*err = error_new(ERR_INVALID_ARGUMENT, "invalid image buffer (%dx%d, width step %d)",
				image->width, image->height, image->widthStep);
			return NULL;
		}
		return gray_from_buffer(image->data, image->widthStep, image->width, image->height, image->channels,
			image->weights);
	}
	if (!decoded)
		return NULL;
	PIX *gray = pixConvertTo8(decoded, 0);
	pixDestroy(&decoded);
	return gray;
}

static double mean_gray(PIX *pix, int left, int top, int width, int height)
{
	l_uint32 *lines = pixGetData(pix);
	int wpl = pixGetWpl(pix);
	double sum = 0;
	for (int y = top; y < top + height; y++)
		for (int x = left; x < left + width; x++)
			sum += GET_DATA_BYTE(lines + y * wpl, x);
	return width > 0 && height > 0 ? sum / ((double)width * height) : 0;
}

/* ---- candidates ---- */

static void match_destroy(Obj *self)
{
	CountryMatch *m = (CountryMatch *)self;
	free(m->text);
	free(m->elements);
}

static void candidate_destroy(Obj *self)
{
	Candidate *c = (Candidate *)self;
	for (int i = 0; i < c->numMatches; i++)
		SIMPLELPR_ReferenceCounted_release(c->matches[i]);
}

static void candidates_destroy(Obj *self)
{
	Candidates *cs = (Candidates *)self;
	for (int i = 0; i < cs->count; i++)
		SIMPLELPR_ReferenceCounted_release(cs->items[i]);
	free(cs->items);
}

static int fits_syntax(const wchar_t *text, const char *syntax)
{
	if (wcslen(text) != strlen(syntax))
		return 0;
	for (int i = 0; syntax[i]; i++)
		if (syntax[i] == 'A' ? !(text[i] >= L'A' && text[i] <= L'Z') : !(text[i] >= L'0' && text[i] <= L'9'))
			return 0;
	return 1;
}

typedef struct {
	int box[4];
	float confidence;
	int count;
	Element elements[64];
} Line;

/* Turns a line read into a candidate, or NULL when its text fits no country with a weight above 0. */
static Candidate *line_candidate(const Line *line, const Settings *settings, PIX *gray)
{
	wchar_t text[65];
	for (int i = 0; i < line->count; i++)
		text[i] = line->elements[i].glyph;
	text[line->count] = 0;

	int order[NUM_COUNTRIES], n = 0;
	for (int i = 0; i < NUM_COUNTRIES; i++) {
		if (settings->weights.realized[i] <= 0 || !fits_syntax(text, COUNTRIES[i].syntax))
			continue;
		int j = n++;
		for (; j > 0 && settings->weights.realized[order[j - 1]] < settings->weights.realized[i]; j--)
			order[j] = order[j - 1];
		order[j] = i;
	}
	if (!n)
		return NULL;

	Candidate *c = obj_new(sizeof(Candidate), candidate_destroy);
	const int *b = line->box;
	memcpy(c->box, b, sizeof c->box);
	c->brightBackground = mean_gray(gray, b[0], b[1], b[2], b[3]) > mean_gray(gray, 0, 0, pixGetWidth(gray), pixGetHeight(gray));
	if (settings->plateRegionDetection) {
		int corners[8] = { b[0], b[1], b[0] + b[2], b[1], b[0] + b[2], b[1] + b[3], b[0], b[1] + b[3] };
		memcpy(c->vertices, corners, sizeof corners);
		c->regionConfidence = line->confidence;
	}
	for (int k = 0; k < n; k++) {
		CountryMatch *m = obj_new(sizeof(CountryMatch), match_destroy);
		m->text = wcsdup(text);
		m->country = &COUNTRIES[order[k]];
		m->confidence = line->confidence;
		memcpy(m->box, b, sizeof m->box);
		m->numElements = line->count;
		m->elements = malloc(sizeof(Element) * line->count);
		memcpy(m->elements, line->elements, sizeof(Element) * line->count);
		c->matches[c->numMatches++] = m;
	}
	return c;
}

static void add_candidate(Candidates *cs, Candidate *c)
{
	if (!c)
		return;
	cs->items = realloc(cs->items, sizeof(Candidate *) * (cs->count + 1));
	cs->items[cs->count++] = c;
}

Candidates *read_plates(TessBaseAPI *api, const Settings *settings, const Image *image, ErrorInfo **err)
{
	PIX *gray = load_gray(image, err);
	if (!gray)
		return NULL;
	int ox = 0, oy = 0;
	PIX *region = pixClone(gray);
	if (image->hasRoi) {
		BOX *roi = boxCreateValid(image->roi[0], image->roi[1], image->roi[2], image->roi[3]), *clipped = NULL;
		pixDestroy(&region);
		region = roi ? pixClipRectangle(gray, roi, &clipped) : NULL;
		boxGetGeometry(clipped, &ox, &oy, NULL, NULL);
		boxDestroy(&roi);
		boxDestroy(&clipped);
		if (!region) {
			pixDestroy(&gray);
			*err = error_new(ERR_INVALID_ARGUMENT, "region of interest lies outside the image");
			return NULL;
		}
	}

	TessBaseAPISetImage2(api, region);
	TessBaseAPISetSourceResolution(api, 300);
	Candidates *cs = obj_new(sizeof(Candidates), candidates_destroy);
	TessResultIterator *ri = TessBaseAPIRecognize(api, NULL) == 0 ? TessBaseAPIGetIterator(api) : NULL;
	TessPageIterator *pi = ri ? TessResultIteratorGetPageIterator(ri) : NULL;
	Line *line = calloc(1, sizeof(Line));
	int l, t, r, b, inLine = 0;
	do {
		char *symbol = pi ? TessResultIteratorGetUTF8Text(ri, RIL_SYMBOL) : NULL;
		if (!symbol)
			continue;
		if (TessPageIteratorIsAtBeginningOf(pi, RIL_TEXTLINE) || !inLine) {
			if (inLine)
				add_candidate(cs, line_candidate(line, settings, gray));
			memset(line, 0, sizeof(Line));
			TessPageIteratorBoundingBox(pi, RIL_TEXTLINE, &l, &t, &r, &b);
			int box[4] = { l + ox, t + oy, r - l, b - t };
			memcpy(line->box, box, sizeof box);
			line->confidence = TessResultIteratorConfidence(ri, RIL_TEXTLINE);
			inLine = 1;
		}
		if (line->count < 64 && TessPageIteratorBoundingBox(pi, RIL_SYMBOL, &l, &t, &r, &b)) {
			Element e = { TessResultIteratorConfidence(ri, RIL_SYMBOL), l + ox, t + oy, r - l, b - t, (wchar_t)symbol[0] };
			line->elements[line->count++] = e;
		}
		TessDeleteText(symbol);
	} while (pi && TessResultIteratorNext(ri, RIL_SYMBOL));
	if (inLine)
		add_candidate(cs, line_candidate(line, settings, gray));
	free(line);
	TessResultIteratorDelete(ri);
	TessBaseAPIClear(api);
	pixDestroy(&region);
	pixDestroy(&gray);
	return cs;
}

/* ---- getters ---- */

EXPORT int SIMPLELPR_Candidates_numCandidates_get(Candidates *cs)
{
	return cs->count;
}

EXPORT Candidate *SIMPLELPR_Candidates_candidate_get(Candidates *cs, int index)
{
	return index >= 0 && index < cs->count ? obj_ref(cs->items[index]) : NULL;
}

EXPORT int SIMPLELPR_Candidate_brightBackground_get(Candidate *c)
{
	return c->brightBackground;
}

EXPORT void SIMPLELPR_Candidate_boundingBox_get(Candidate *c, int box[4])
{
	memcpy(box, c->box, sizeof c->box);
}

EXPORT float SIMPLELPR_Candidate_plateRegionDetectionConfidence_get(Candidate *c)
{
	return c->regionConfidence;
}

EXPORT void SIMPLELPR_Candidate_plateRegionVertices_get(Candidate *c, int vertices[8])
{
	memcpy(vertices, c->vertices, sizeof c->vertices);
}

EXPORT int SIMPLELPR_Candidate_numCountryMatches_get(Candidate *c)
{
	return c->numMatches;
}

EXPORT CountryMatch *SIMPLELPR_Candidate_countryMatch_get(Candidate *c, int index)
{
	return index >= 0 && index < c->numMatches ? obj_ref(c->matches[index]) : NULL;
}

EXPORT const wchar_t *SIMPLELPR_CountryMatch_text_get(CountryMatch *m)
{
	return m->text;
}

EXPORT const wchar_t *SIMPLELPR_CountryMatch_country_get(CountryMatch *m)
{
	return m->country->name;
}

EXPORT const wchar_t *SIMPLELPR_CountryMatch_countryISO_get(CountryMatch *m)
{
	return m->country->iso;
}

EXPORT float SIMPLELPR_CountryMatch_confidence_get(CountryMatch *m)
{
	return m->confidence;
}

EXPORT void SIMPLELPR_CountryMatch_boundingBox_get(CountryMatch *m, int box[4])
{
	memcpy(box, m->box, sizeof m->box);
}

EXPORT int SIMPLELPR_CountryMatch_numElements_get(CountryMatch *m)
{
	return m->numElements;
}

EXPORT int SIMPLELPR_CountryMatch_element_get(CountryMatch *m, int index, Element *element)
{
	if (index < 0 || index >= m->numElements)
		return 0;
	*element = m->elements[index];
	return 1;
}
