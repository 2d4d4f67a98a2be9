/*
 * Stand-in for the native engine library (see common.h): the plate candidate tracker. Tracks are
 * keyed by a candidate's first match text; a track is reported new once it has been seen in enough
 * frames within the trigger window, and closed once it has not been seen for the idle time.
 */
#define _GNU_SOURCE
#include "common.h"

#include <stdlib.h>
#include <string.h>

typedef struct {
	float triggerWindowInSec;
	float maxIdleTimeInSec;
	int minTriggerFrameCount;
	int thumbnailWidth, thumbnailHeight;
} TrackerSetupParms;

typedef struct Track {
	Obj base;
	struct Track *next; /* among the tracker's open tracks */
	wchar_t *text;
	int firstId, newestId, representativeId;
	double firstTimestamp, newestTimestamp, representativeTimestamp;
	float representativeConfidence;
	Candidate *representative;
	VideoFrame *representativeFrame; /* NULL when frames were not given */
	int thumbnailWidth, thumbnailHeight;
	int sightings, reported;
} Track;

typedef struct {
	Obj base;
	int numNew, numClosed;
	Track **newTracks, **closedTracks;
} TrackerResult;

typedef struct {
	Obj base;
	Engine *engine;
	pthread_mutex_t lock;
	TrackerSetupParms parms;
	Track *open;
} Tracker;

static void track_destroy(Obj *self)
{
	Track *k = (Track *)self;
	free(k->text);
	SIMPLELPR_ReferenceCounted_release(k->representative);
	SIMPLELPR_ReferenceCounted_release(k->representativeFrame);
}

static void result_destroy(Obj *self)
{
	TrackerResult *r = (TrackerResult *)self;
	for (int i = 0; i < r->numNew; i++)
		SIMPLELPR_ReferenceCounted_release(r->newTracks[i]);
	for (int i = 0; i < r->numClosed; i++)
		SIMPLELPR_ReferenceCounted_release(r->closedTracks[i]);
	free(r->newTracks);
	free(r->closedTracks);
}

static void tracker_destroy(Obj *self)
{
	Tracker *t = (Tracker *)self;
	while (t->open) {
		Track *k = t->open;
		t->open = k->next;
		SIMPLELPR_ReferenceCounted_release(k);
	}
	pthread_mutex_destroy(&t->lock);
	SIMPLELPR_ReferenceCounted_release(t->engine);
}

EXPORT Tracker *SIMPLELPR_createPlateCandidateTracker(Engine *engine, const TrackerSetupParms *parms)
{
	if (!(parms->triggerWindowInSec > 0 && parms->maxIdleTimeInSec > 0 && parms->minTriggerFrameCount >= 1
		&& parms->thumbnailWidth > 0 && parms->thumbnailHeight > 0)) {
		engine_fail(engine, error_new(ERR_INVALID_ARGUMENT, "tracker setup parameters out of range "
			"(trigger window and idle time > 0, min trigger frame count >= 1, thumbnail size > 0)"));
		return NULL;
	}
	Tracker *t = obj_new(sizeof(Tracker), tracker_destroy);
	t->engine = obj_ref(engine);
	t->parms = *parms;
	pthread_mutex_init(&t->lock, NULL);
	return t;
}

static void add(Track ***list, int *count, Track *k)
{
	*list = realloc(*list, sizeof(Track *) * (*count + 1));
	(*list)[(*count)++] = k;
}

/* Takes the open list's reference of k: a track reported as new is reported closed, others are dropped. */
static void close_track(TrackerResult *r, Track *k)
{
	if (k->reported)
		add(&r->closedTracks, &r->numClosed, k);
	else
		SIMPLELPR_ReferenceCounted_release(k);
}

static Track *sighting(Tracker *t, CountryMatch *m, int frameId, double timestamp)
{
	Track *k = t->open, **tail = &t->open;
	for (; k && wcscmp(k->text, m->text); k = k->next)
		tail = &k->next;
	if (!k) {
		k = *tail = obj_new(sizeof(Track), track_destroy);
		k->text = wcsdup(m->text);
		k->firstId = frameId;
		k->firstTimestamp = timestamp;
		k->thumbnailWidth = t->parms.thumbnailWidth;
		k->thumbnailHeight = t->parms.thumbnailHeight;
	} else if (k->newestId == frameId) {
		return k;
	}
	k->newestId = frameId;
	k->newestTimestamp = timestamp;
	if (timestamp - k->firstTimestamp <= t->parms.triggerWindowInSec)
		k->sightings++;
	return k;
}

static TrackerResult *process(Tracker *t, int frameId, double timestamp, Candidates *cs, VideoFrame *frame)
{
	TrackerResult *r = obj_new(sizeof(TrackerResult), result_destroy);
	pthread_mutex_lock(&t->lock);
	for (Track **link = &t->open; *link;) {
		Track *k = *link;
		if (cs && timestamp - k->newestTimestamp <= t->parms.maxIdleTimeInSec) {
			link = &k->next;
			continue;
		}
		*link = k->next;
		close_track(r, k);
	}
	for (int i = 0; cs && i < cs->count; i++) {
		Candidate *c = cs->items[i];
		if (!c->numMatches)
			continue;
		Track *k = sighting(t, c->matches[0], frameId, timestamp);
		if (!k->representative || c->matches[0]->confidence > k->representativeConfidence) {
			SIMPLELPR_ReferenceCounted_release(k->representative);
			SIMPLELPR_ReferenceCounted_release(k->representativeFrame);
			k->representative = obj_ref(c);
			k->representativeFrame = obj_ref(frame);
			k->representativeConfidence = c->matches[0]->confidence;
			k->representativeId = frameId;
			k->representativeTimestamp = timestamp;
		}
		if (!k->reported && k->sightings >= t->parms.minTriggerFrameCount) {
			k->reported = 1;
			add(&r->newTracks, &r->numNew, obj_ref(k));
		}
	}
	pthread_mutex_unlock(&t->lock);
	return r;
}

EXPORT TrackerResult *SIMPLELPR_PlateCandidateTracker_processFrameCandidates(Tracker *t, int frameId, double timestamp,
	Candidates *cs)
{
	return process(t, frameId, timestamp, cs, NULL);
}

EXPORT TrackerResult *SIMPLELPR_PlateCandidateTracker_processFrameCandidatesWithFrame(Tracker *t, VideoFrame *frame,
	Candidates *cs)
{
	return process(t, frame->sequenceNumber, frame->timestamp, cs, frame);
}

/* Closes every open track. */
EXPORT TrackerResult *SIMPLELPR_PlateCandidateTracker_flush(Tracker *t)
{
	return process(t, 0, 0, NULL, NULL);
}

EXPORT int SIMPLELPR_PlateCandidateTrackerResult_numNewTracks_get(TrackerResult *r)
{
	return r->numNew;
}

EXPORT Track *SIMPLELPR_PlateCandidateTrackerResult_newTrack_get(TrackerResult *r, int index)
{
	return index >= 0 && index < r->numNew ? obj_ref(r->newTracks[index]) : NULL;
}

EXPORT int SIMPLELPR_PlateCandidateTrackerResult_numClosedTracks_get(TrackerResult *r)
{
	return r->numClosed;
}

EXPORT Track *SIMPLELPR_PlateCandidateTrackerResult_closedTrack_get(TrackerResult *r, int index)
{
	return index >= 0 && index < r->numClosed ? obj_ref(r->closedTracks[index]) : NULL;
}

EXPORT int SIMPLELPR_TrackedPlateCandidate_firstDetectionFrameId_get(Track *k)
{
	return k->firstId;
}

EXPORT double SIMPLELPR_TrackedPlateCandidate_firstDetectionTimestamp_get(Track *k)
{
	return k->firstTimestamp;
}

EXPORT int SIMPLELPR_TrackedPlateCandidate_newestDetectionFrameId_get(Track *k)
{
	return k->newestId;
}

EXPORT double SIMPLELPR_TrackedPlateCandidate_newestDetectionTimestamp_get(Track *k)
{
	return k->newestTimestamp;
}

EXPORT int SIMPLELPR_TrackedPlateCandidate_representativeFrameId_get(Track *k)
{
	return k->representativeId;
}

EXPORT double SIMPLELPR_TrackedPlateCandidate_representativeTimestamp_get(Track *k)
{
	return k->representativeTimestamp;
}

EXPORT Candidate *SIMPLELPR_TrackedPlateCandidate_representativeCandidate_get(Track *k)
{
	return obj_ref(k->representative);
}

/* The representative frame scaled to the thumbnail size, as a new frame. */
EXPORT VideoFrame *SIMPLELPR_TrackedPlateCandidate_representativeThumbnail_get(Track *k)
{
	return k->representativeFrame ? frame_scaled(k->representativeFrame, k->thumbnailWidth, k->thumbnailHeight) : NULL;
}
