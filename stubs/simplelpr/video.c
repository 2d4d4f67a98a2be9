/*
 * Stand-in for the native engine library (see common.h): video sources, decoded with FFmpeg's
 * libraries (files, image sequence patterns, stream URLs), and the frames they give.
 */
#define _GNU_SOURCE
#include "common.h"

#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

enum { STATE_INIT, STATE_OPEN, STATE_EOF, STATE_IO_ERROR, STATE_ERROR };

typedef struct {
	Obj base;
	Engine *engine;
	char *uri;
	int format, maxWidth, maxHeight;
	int state, sequence;
	AVFormatContext *input;
	AVCodecContext *decoder;
	int stream;
	AVPacket *packet;
	AVFrame *decoded;
	struct SwsContext *scaler;
} VideoSource;

/* ---- frames ---- */

static void frame_destroy(Obj *self)
{
	free(((VideoFrame *)self)->data);
}

VideoFrame *frame_new(int format, int width, int height)
{
	VideoFrame *f = obj_new(sizeof(VideoFrame), frame_destroy);
	f->format = format;
	f->width = width;
	f->height = height;
	f->widthStep = (width * (format ? 3 : 1) + 3) & ~3;
	f->data = calloc((size_t)f->widthStep * height, 1);
	return f;
}

static enum AVPixelFormat pixel_format(int format)
{
	return format ? AV_PIX_FMT_BGR24 : AV_PIX_FMT_GRAY8;
}

VideoFrame *frame_scaled(const VideoFrame *from, int width, int height)
{
	VideoFrame *f = frame_new(from->format, width, height);
	struct SwsContext *scaler = sws_getContext(from->width, from->height, pixel_format(from->format), width, height,
		pixel_format(from->format), SWS_BILINEAR, NULL, NULL, NULL);
	const uint8_t *src[4] = { from->data };
	int srcStride[4] = { from->widthStep };
	uint8_t *dst[4] = { f->data };
	int dstStride[4] = { f->widthStep };
	sws_scale(scaler, src, srcStride, 0, from->height, dst, dstStride);
	sws_freeContext(scaler);
	f->sequenceNumber = from->sequenceNumber;
	f->timestamp = from->timestamp;
	return f;
}

EXPORT int SIMPLELPR_VideoFrame_sequenceNumber_get(VideoFrame *f)
{
	return f->sequenceNumber;
}

EXPORT double SIMPLELPR_VideoFrame_timestamp_get(VideoFrame *f)
{
	return f->timestamp;
}

EXPORT int SIMPLELPR_VideoFrame_format_get(VideoFrame *f)
{
	return f->format;
}

EXPORT int SIMPLELPR_VideoFrame_width_get(VideoFrame *f)
{
	return f->width;
}

EXPORT int SIMPLELPR_VideoFrame_height_get(VideoFrame *f)
{
	return f->height;
}

EXPORT int SIMPLELPR_VideoFrame_widthStep_get(VideoFrame *f)
{
	return f->widthStep;
}

EXPORT uint8_t *SIMPLELPR_VideoFrame_data_get(VideoFrame *f)
{
	return f->data;
}

EXPORT void SIMPLELPR_VideoFrame_saveAsJPEG(VideoFrame *f, const wchar_t *fileName, int quality)
{
	PIX *pix = pixCreate(f->width, f->height, f->format ? 32 : 8);
	l_uint32 *lines = pixGetData(pix);
	int wpl = pixGetWpl(pix);
	for (int y = 0; y < f->height; y++) {
		const uint8_t *row = f->data + (size_t)y * f->widthStep;
		for (int x = 0; x < f->width; x++) {
			if (f->format)
				composeRGBPixel(row[3 * x + 2], row[3 * x + 1], row[3 * x], lines + y * wpl + x);
			else
				SET_DATA_BYTE(lines + y * wpl, x, row[x]);
		}
	}
	char *path = utf8_from_wide(fileName);
	if (path)
		pixWriteJpeg(path, pix, quality, 0);
	free(path);
	pixDestroy(&pix);
}

/* ---- sources ---- */

static void source_close(VideoSource *s)
{
	avcodec_free_context(&s->decoder);
	avformat_close_input(&s->input);
	sws_freeContext(s->scaler);
	s->scaler = NULL;
}

static ErrorInfo *source_open(VideoSource *s)
{
	const AVCodec *codec = NULL;
	if (avformat_open_input(&s->input, s->uri, NULL, NULL) < 0 || avformat_find_stream_info(s->input, NULL) < 0)
		return error_new(ERR_IO, "cannot open video source '%s'", s->uri);
	s->stream = av_find_best_stream(s->input, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
	if (s->stream < 0)
		return error_new(ERR_INVALID_ARGUMENT, "video source '%s' has no video stream it can decode", s->uri);
	s->decoder = avcodec_alloc_context3(codec);
	if (avcodec_parameters_to_context(s->decoder, s->input->streams[s->stream]->codecpar) < 0
		|| avcodec_open2(s->decoder, codec, NULL) < 0)
		return error_new(ERR_INVALID_ARGUMENT, "cannot decode video source '%s'", s->uri);
	s->state = STATE_OPEN;
	return NULL;
}

static void source_destroy(Obj *self)
{
	VideoSource *s = (VideoSource *)self;
	source_close(s);
	av_packet_free(&s->packet);
	av_frame_free(&s->decoded);
	free(s->uri);
	SIMPLELPR_ReferenceCounted_release(s->engine);
}

EXPORT VideoSource *SIMPLELPR_openVideoSource(Engine *engine, const wchar_t *uri, int format, int maxWidthCap,
	int maxHeightCap)
{
	av_log_set_level(AV_LOG_QUIET);
	VideoSource *s = obj_new(sizeof(VideoSource), source_destroy);
	s->engine = obj_ref(engine);
	s->uri = uri ? utf8_from_wide(uri) : NULL;
	s->format = format;
	s->maxWidth = maxWidthCap;
	s->maxHeight = maxHeightCap;
	s->packet = av_packet_alloc();
	s->decoded = av_frame_alloc();
	ErrorInfo *err = s->uri ? source_open(s) : error_new(ERR_INVALID_ARGUMENT, "invalid video source URI");
	if (err) {
		engine_fail(engine, err);
		SIMPLELPR_ReferenceCounted_release(s);
		return NULL;
	}
	return s;
}

EXPORT int SIMPLELPR_VideoSource_isLiveSource_get(VideoSource *s)
{
	static const char *const LIVE[] = { "rtsp://", "rtmp://", "http://", "https://", "udp://", "tcp://" };
	for (size_t i = 0; i < sizeof LIVE / sizeof LIVE[0]; i++)
		if (!strncasecmp(s->uri, LIVE[i], strlen(LIVE[i])))
			return 1;
	return 0;
}

EXPORT int SIMPLELPR_VideoSource_state_get(VideoSource *s)
{
	return s->state;
}

/* The decoded frame in the asked format, scaled down to fit the caps keeping its aspect. */
static VideoFrame *convert(VideoSource *s)
{
	AVFrame *d = s->decoded;
	double scale = 1;
	if (s->maxWidth > 0 && d->width * scale > s->maxWidth)
		scale = (double)s->maxWidth / d->width;
	if (s->maxHeight > 0 && d->height * scale > s->maxHeight)
		scale = (double)s->maxHeight / d->height;
	int width = (int)(d->width * scale), height = (int)(d->height * scale);
	VideoFrame *f = frame_new(s->format, width > 0 ? width : 1, height > 0 ? height : 1);
	s->scaler = sws_getCachedContext(s->scaler, d->width, d->height, d->format, f->width, f->height,
		pixel_format(s->format), SWS_BILINEAR, NULL, NULL, NULL);
	uint8_t *dst[4] = { f->data };
	int dstStride[4] = { f->widthStep };
	sws_scale(s->scaler, (const uint8_t *const *)d->data, d->linesize, 0, d->height, dst, dstStride);
	f->sequenceNumber = s->sequence++;
	int64_t pts = d->best_effort_timestamp;
	f->timestamp = pts == AV_NOPTS_VALUE ? 0 : pts * av_q2d(s->input->streams[s->stream]->time_base);
	av_frame_unref(d);
	return f;
}

EXPORT VideoFrame *SIMPLELPR_VideoSource_nextFrame_get(VideoSource *s)
{
	while (s->state == STATE_OPEN) {
		int rc = avcodec_receive_frame(s->decoder, s->decoded);
		if (rc == 0)
			return convert(s);
		if (rc == AVERROR_EOF) {
			s->state = STATE_EOF;
		} else if (rc != AVERROR(EAGAIN)) {
			s->state = STATE_ERROR;
		} else if ((rc = av_read_frame(s->input, s->packet)) == AVERROR_EOF) {
			avcodec_send_packet(s->decoder, NULL);
		} else if (rc < 0) {
			s->state = STATE_IO_ERROR;
		} else {
			if (s->packet->stream_index == s->stream && avcodec_send_packet(s->decoder, s->packet) < 0)
				s->state = STATE_ERROR;
			av_packet_unref(s->packet);
		}
	}
	return NULL;
}

EXPORT int SIMPLELPR_VideoSource_reconnect(VideoSource *s)
{
	source_close(s);
	ErrorInfo *err = source_open(s);
	if (err) {
		s->state = STATE_IO_ERROR;
		return engine_fail(s->engine, err);
	}
	return 1;
}
