/*
 * Stand-in for the app's native library "native-lib": the JNI methods declared in
 * render.helper.AudioEngine, TakeRecorder, AudioStretchHelper and
 * AccompanimentPreviewPlayer.midiToWav, handed on to Debian's libfluidsynth.
 * - AudioEngine: one FluidSynth synth played through FluidSynth's audio driver, or, on a machine
 *   without an audio device, rendered in real time by a thread of its own and not heard. Each MIDI
 *   channel renders to its own stereo group, the reverb and chorus to their own buffers; the
 *   callback mixes them and measures what it renders: the master, bus and reverb peaks, the
 *   loudness readings (momentary 400 ms, short-term 3 s, integrated since the reset, without the
 *   K-weighting filter, and the sample peak in the place of the true peak) and the frame clock.
 *   Bus b (the mixer's strip of staff b) is MIDI channel b - 1, or b from the tenth on (channel 9
 *   is the drums'): the channel SongPlayer64 gives the staff while no drum staff comes before it.
 *   The stand-in has no insert effects and no master limiter (FluidSynth has none, and nothing
 *   hands their settings to the library), so takeInsertMeter, takeMasterInsertMeter and
 *   takeLimiterReduction read 0. The audio mixAudio is handed (the song's audio clips) is added to
 *   the mix from the next buffer on, until it ends or stopAudio drops it.
 * - midiToWav: renders a MIDI file offline into a 16-bit stereo 44.1 kHz WAV.
 * - AudioStretchHelper: reads a 16-bit CAF and resamples it (linear interpolation) by the speed of
 *   each segment; the pitch argument is not applied.
 * - TakeRecorder: a plain stand-in that opens no input device: it records silence into a 16-bit
 *   mono CAF while it runs, so its level reads 0.
 */
#include <jni.h>
#include <fluidsynth.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 44100
#define MAX_BANKS 8
#define GROUPS 16
#define CHUNK 512
/* Loudness is summed in blocks of 100 ms; the short-term reading spans the last 30. */
#define BLOCK (RATE / 10)
#define BLOCKS 30

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static fluid_settings_t *settings;
static fluid_synth_t *synth;
static fluid_audio_driver_t *driver;
static int gm_sfont = -1;
static int bank_sfont[MAX_BANKS] = {-1, -1, -1, -1, -1, -1, -1, -1};
static int resets;
static int mono;
static volatile float master_peak, reverb_peak, sample_peak;
static volatile float bus_peak[GROUPS];
static volatile double loudness_sum;
static volatile long loudness_count;
static double block_sum, blocks[BLOCKS];
static long block_frames, block_count;
static volatile int64_t mixer_frames;
static int64_t start_nanos;
static pthread_t render_thread;
static volatile int rendering;
/* The audio handed by mixAudio: interleaved stereo frames, each played from its pos to its end. */
#define CLIPS 64
static pthread_mutex_t clip_lock = PTHREAD_MUTEX_INITIALIZER;
static float *clip_data[CLIPS];
static long clip_frames[CLIPS], clip_pos[CLIPS];

static int64_t now_nanos(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static int process(void *data, int len, int nfx, float **fx, int nout, float **out) {
    fluid_synth_t *s = (fluid_synth_t *) data;
    static float buf[GROUPS * 2 + 6][CHUNK];
    float *dry[GROUPS * 2], *eff[4], *aud[2] = {buf[GROUPS * 2 + 4], buf[GROUPS * 2 + 5]};
    for (int k = 0; k < GROUPS * 2; k++) dry[k] = buf[k];
    for (int k = 0; k < 4; k++) eff[k] = buf[GROUPS * 2 + k];
    for (int done = 0; done < len; done += CHUNK) {
        int n = len - done < CHUNK ? len - done : CHUNK;
        memset(buf, 0, sizeof buf);
        /* The effects buffers are the reverb's left and right, then the chorus'. */
        fluid_synth_process(s, n, 4, eff, GROUPS * 2, dry);
        pthread_mutex_lock(&clip_lock);
        for (int k = 0; k < CLIPS; k++) {
            for (int i = 0; clip_data[k] && i < n && clip_pos[k] < clip_frames[k]; i++, clip_pos[k]++) {
                aud[0][i] += clip_data[k][2 * clip_pos[k]];
                aud[1][i] += clip_data[k][2 * clip_pos[k] + 1];
            }
            if (clip_data[k] && clip_pos[k] >= clip_frames[k]) {
                free(clip_data[k]);
                clip_data[k] = NULL;
            }
        }
        pthread_mutex_unlock(&clip_lock);
        float peak = master_peak, reverb = reverb_peak, bus[GROUPS];
        for (int g = 0; g < GROUPS; g++) bus[g] = bus_peak[g];
        for (int i = 0; i < n; i++) {
            float l = eff[0][i] + eff[2][i] + aud[0][i], r = eff[1][i] + eff[3][i] + aud[1][i];
            reverb = fmaxf(reverb, fmaxf(fabsf(eff[0][i]), fabsf(eff[1][i])));
            for (int g = 0; g < GROUPS; g++) {
                bus[g] = fmaxf(bus[g], fmaxf(fabsf(dry[2 * g][i]), fabsf(dry[2 * g + 1][i])));
                l += dry[2 * g][i];
                r += dry[2 * g + 1][i];
            }
            if (mono) l = r = (l + r) * 0.5f;
            if (nout >= 2) {
                out[0][done + i] = l;
                out[1][done + i] = r;
            }
            float a = fmaxf(fabsf(l), fabsf(r));
            peak = fmaxf(peak, a);
            if (a > sample_peak) sample_peak = a;
            block_sum += l * l + r * r;
            if (++block_frames == BLOCK) {
                blocks[block_count++ % BLOCKS] = block_sum;
                loudness_sum += block_sum;
                loudness_count += BLOCK;
                block_sum = 0;
                block_frames = 0;
            }
        }
        master_peak = peak;
        reverb_peak = reverb;
        for (int g = 0; g < GROUPS; g++) bus_peak[g] = bus[g];
    }
    mixer_frames += len;
    return FLUID_OK;
}

/* Without an audio device the synth is rendered in real time all the same, and not heard. */
static void *render_loop(void *arg) {
    int64_t start = now_nanos(), frames = 0;
    while (rendering) {
        process(arg, CHUNK, 0, NULL, 0, NULL);
        frames += CHUNK;
        int64_t wait = start + frames * 1000000000LL / RATE - now_nanos();
        if (wait > 0) {
            struct timespec ts = {wait / 1000000000LL, wait % 1000000000LL};
            nanosleep(&ts, NULL);
        }
    }
    return NULL;
}

static void stop_locked(void) {
    if (driver) delete_fluid_audio_driver(driver);
    if (rendering) {
        rendering = 0;
        pthread_join(render_thread, NULL);
    }
    if (synth) delete_fluid_synth(synth);
    if (settings) delete_fluid_settings(settings);
    driver = NULL;
    synth = NULL;
    settings = NULL;
    gm_sfont = -1;
    for (int i = 0; i < MAX_BANKS; i++) bank_sfont[i] = -1;
}

static const char *str(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void unstr(JNIEnv *env, jstring s, const char *c) {
    if (s && c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* ---------------- AudioEngine ---------------- */

JNIEXPORT jboolean JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthStart(JNIEnv *env, jclass c, jstring path) {
    const char *p = str(env, path);
    pthread_mutex_lock(&lock);
    jboolean ok = JNI_TRUE;
    if (!synth) {
        settings = new_fluid_settings();
        fluid_settings_setnum(settings, "synth.sample-rate", RATE);
        fluid_settings_setint(settings, "synth.reverb.active", 1);
        fluid_settings_setint(settings, "synth.audio-channels", GROUPS);
        fluid_settings_setint(settings, "synth.audio-groups", GROUPS);
        synth = new_fluid_synth(settings);
        gm_sfont = p ? fluid_synth_sfload(synth, p, 1) : -1;
        if (gm_sfont == FLUID_FAILED) {
            gm_sfont = -1;
            ok = JNI_FALSE;
        }
        driver = new_fluid_audio_driver2(settings, process, synth);
        start_nanos = now_nanos();
        mixer_frames = 0;
        if (!driver && ok) {
            rendering = 1;
            pthread_create(&render_thread, NULL, render_loop, synth);
        }
        resets++;
        if (!ok) stop_locked();
    }
    pthread_mutex_unlock(&lock);
    unstr(env, path, p);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_isRunning(JNIEnv *env, jclass c) {
    return synth != NULL;
}

JNIEXPORT jint JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthResets(JNIEnv *env, jclass c) {
    return resets;
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_stopIfIdle(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    if (synth && fluid_synth_get_active_voice_count(synth) == 0) stop_locked();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_loadSoundBank(JNIEnv *env, jclass c, jstring sf, jint bank, jstring bankPath) {
    if (bank < 0 || bank >= MAX_BANKS) return JNI_FALSE;
    if (!synth && !Java_com_sc_scorecreator_render_helper_AudioEngine_synthStart(env, c, sf)) return JNI_FALSE;
    if (bank_sfont[bank] >= 0) return JNI_TRUE;
    const char *p = str(env, bankPath);
    pthread_mutex_lock(&lock);
    int id = synth && p ? fluid_synth_sfload(synth, p, 0) : FLUID_FAILED;
    if (id != FLUID_FAILED) bank_sfont[bank] = id;
    pthread_mutex_unlock(&lock);
    unstr(env, bankPath, p);
    return id != FLUID_FAILED;
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_unloadSoundBank(JNIEnv *env, jclass c, jint bank) {
    pthread_mutex_lock(&lock);
    if (synth && bank >= 0 && bank < MAX_BANKS && bank_sfont[bank] >= 0) {
        fluid_synth_sfunload(synth, bank_sfont[bank], 1);
        bank_sfont[bank] = -1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthNoteOn(JNIEnv *env, jclass c, jint ch, jint note, jint vel) {
    if (synth) fluid_synth_noteon(synth, ch & 15, note & 127, vel & 127);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthNoteOff(JNIEnv *env, jclass c, jint ch, jint note) {
    if (synth) fluid_synth_noteoff(synth, ch & 15, note & 127);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthControlChange(JNIEnv *env, jclass c, jint ch, jint ctrl, jint value) {
    if (synth) fluid_synth_cc(synth, ch & 15, ctrl & 127, value & 127);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthProgramChange(JNIEnv *env, jclass c, jint ch, jint program) {
    if (synth) fluid_synth_program_change(synth, ch & 15, program & 127);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthProgramSelectBank(JNIEnv *env, jclass c, jint ch, jint bank, jint program, jboolean drum) {
    if (!synth) return;
    int id = bank >= 0 && bank < MAX_BANKS && bank_sfont[bank] >= 0 ? bank_sfont[bank] : gm_sfont;
    if (fluid_synth_program_select(synth, ch & 15, id, drum ? 128 : 0, program & 127) != FLUID_OK)
        fluid_synth_program_select(synth, ch & 15, id, 0, program & 127);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthSetChannelDrum(JNIEnv *env, jclass c, jint ch, jboolean drum) {
    if (synth) fluid_synth_set_channel_type(synth, ch & 15, drum ? CHANNEL_TYPE_DRUM : CHANNEL_TYPE_MELODIC);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_synthSetChannelTrim(JNIEnv *env, jclass c, jint ch, jfloat db) {
    /* Attenuation is in centibels; a positive trim lowers it. */
    if (synth) fluid_synth_set_gen(synth, ch & 15, GEN_ATTENUATION, -db * 10.0f);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_setMono(JNIEnv *env, jclass c, jboolean m) {
    mono = m;
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_mixAudio(JNIEnv *env, jclass c, jfloatArray frames) {
    jsize n = (*env)->GetArrayLength(env, frames);
    float *data = malloc(sizeof(float) * (n + 1));
    (*env)->GetFloatArrayRegion(env, frames, 0, n, data);
    pthread_mutex_lock(&clip_lock);
    for (int k = 0; k < CLIPS && data; k++) {
        if (!clip_data[k]) {
            clip_data[k] = data;
            clip_frames[k] = n / 2;
            clip_pos[k] = 0;
            data = NULL;
        }
    }
    pthread_mutex_unlock(&clip_lock);
    free(data);
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_stopAudio(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&clip_lock);
    for (int k = 0; k < CLIPS; k++) {
        free(clip_data[k]);
        clip_data[k] = NULL;
    }
    pthread_mutex_unlock(&clip_lock);
}

static double lufs(double sum, long frames) {
    return frames > 0 && sum > 0 ? -0.691 + 10 * log10(sum / frames) : -70.0;
}

/* The mean power of the last n blocks of 100 ms. */
static double recent(long n) {
    double sum = 0;
    long count = block_count < n ? block_count : n;
    for (long i = 1; i <= count; i++) sum += blocks[(block_count - i) % BLOCKS];
    return lufs(sum, count * BLOCK);
}

JNIEXPORT jdoubleArray JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_loudness(JNIEnv *env, jclass c) {
    /* Momentary, short-term, integrated (LUFS) and the peak (dBTP) since the last reset. */
    jdouble v[4] = {recent(4), recent(BLOCKS), lufs(loudness_sum, loudness_count),
            sample_peak > 0 ? 20 * log10(sample_peak) : -70.0};
    jdoubleArray a = (*env)->NewDoubleArray(env, 4);
    (*env)->SetDoubleArrayRegion(env, a, 0, 4, v);
    return a;
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_resetLoudness(JNIEnv *env, jclass c) {
    loudness_sum = 0;
    loudness_count = 0;
    block_count = 0;
    sample_peak = 0;
}

JNIEXPORT jlong JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_presentationTimeNanosOfMixerFrame(JNIEnv *env, jclass c, jlong frame) {
    return start_nanos + frame * 1000000000LL / RATE;
}

static float take(volatile float *peak) {
    float p = *peak;
    *peak = 0;
    return p;
}

JNIEXPORT jfloat JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_takeMasterPeak(JNIEnv *env, jclass c) { return take(&master_peak); }
JNIEXPORT jfloat JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_takeBusPeak(JNIEnv *env, jclass c, jint bus) {
    int ch = bus - 1 < 9 ? bus - 1 : bus;
    return ch >= 0 && ch < GROUPS ? take(&bus_peak[ch]) : 0;
}
JNIEXPORT jfloat JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_takeInsertMeter(JNIEnv *env, jclass c, jint bus, jint slot) { return 0; }
JNIEXPORT jfloat JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_takeMasterInsertMeter(JNIEnv *env, jclass c, jint slot) { return 0; }
JNIEXPORT jfloat JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_takeLimiterReduction(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jfloat JNICALL Java_com_sc_scorecreator_render_helper_AudioEngine_takeReverbPeak(JNIEnv *env, jclass c) { return take(&reverb_peak); }

/* ---------------- WAV / CAF helpers ---------------- */

static void put16(FILE *f, int v) { fputc(v & 255, f); fputc((v >> 8) & 255, f); }
static void put32(FILE *f, uint32_t v) { put16(f, v & 0xFFFF); put16(f, v >> 16); }
static void be32(FILE *f, uint32_t v) { fputc(v >> 24, f); fputc((v >> 16) & 255, f); fputc((v >> 8) & 255, f); fputc(v & 255, f); }
static void be64(FILE *f, uint64_t v) { be32(f, (uint32_t) (v >> 32)); be32(f, (uint32_t) v); }

static void wav_header(FILE *f, uint32_t frames) {
    uint32_t bytes = frames * 4;
    fwrite("RIFF", 1, 4, f); put32(f, 36 + bytes); fwrite("WAVEfmt ", 1, 8, f);
    put32(f, 16); put16(f, 1); put16(f, 2); put32(f, RATE); put32(f, RATE * 4); put16(f, 4); put16(f, 16);
    fwrite("data", 1, 4, f); put32(f, bytes);
}

static void caf_header(FILE *f, int channels, uint64_t frames) {
    union { double d; uint64_t u; } rate = {RATE};
    fwrite("caff", 1, 4, f); fputc(0, f); fputc(1, f); fputc(0, f); fputc(0, f);
    fwrite("desc", 1, 4, f); be64(f, 32); be64(f, rate.u); fwrite("lpcm", 1, 4, f);
    be32(f, 2); be32(f, 2 * channels); be32(f, 1); be32(f, channels); be32(f, 16);
    fwrite("data", 1, 4, f); be64(f, 4 + frames * 2 * channels); be32(f, 0);
}

/* ---------------- AccompanimentPreviewPlayer.midiToWav ---------------- */

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AccompanimentPreviewPlayer_midiToWav(JNIEnv *env, jobject self,
        jstring midiPath, jstring wavPath, jstring sfPath, jfloatArray params, jint frameCount) {
    const char *mid = str(env, midiPath), *wav = str(env, wavPath), *sf = str(env, sfPath);
    fluid_settings_t *s = new_fluid_settings();
    fluid_settings_setnum(s, "synth.sample-rate", RATE);
    fluid_settings_setstr(s, "player.timing-source", "sample");
    fluid_settings_setint(s, "synth.lock-memory", 0);
    fluid_synth_t *sy = new_fluid_synth(s);
    FILE *f = wav ? fopen(wav, "wb") : NULL;
    if (sy && f && sf && fluid_synth_sfload(sy, sf, 1) != FLUID_FAILED) {
        if (params) {
            int n = (*env)->GetArrayLength(env, params);
            jfloat *p = (*env)->GetFloatArrayElements(env, params, NULL);
            for (int ch = 0; ch < n && ch < 16; ch++)
                if (p[ch] != 0) fluid_synth_set_gen(sy, ch, GEN_ATTENUATION, -p[ch] * 10.0f);
            (*env)->ReleaseFloatArrayElements(env, params, p, JNI_ABORT);
        }
        fluid_player_t *pl = new_fluid_player(sy);
        fluid_player_add(pl, mid);
        fluid_player_play(pl);
        wav_header(f, 0);
        int16_t buf[1024 * 2];
        uint32_t frames = 0, tail = 0;
        while (frameCount <= 0 || frames < (uint32_t) frameCount) {
            int playing = fluid_player_get_status(pl) == FLUID_PLAYER_PLAYING;
            if (!playing) {
                /* Let the release tails ring out, up to three seconds. */
                if (fluid_synth_get_active_voice_count(sy) == 0 || tail >= 3 * RATE) break;
                tail += 1024;
            }
            fluid_synth_write_s16(sy, 1024, buf, 0, 2, buf, 1, 2);
            fwrite(buf, sizeof(int16_t), 1024 * 2, f);
            frames += 1024;
        }
        fseek(f, 0, SEEK_SET);
        wav_header(f, frames);
        delete_fluid_player(pl);
    }
    if (f) fclose(f);
    if (sy) delete_fluid_synth(sy);
    delete_fluid_settings(s);
    unstr(env, midiPath, mid);
    unstr(env, wavPath, wav);
    unstr(env, sfPath, sf);
}

/* ---------------- AudioStretchHelper ---------------- */

typedef struct {
    FILE *in;
    long data_offset;
    long frame_count;
    int channels;
    int segments;
    long *seg_frames;
    double *speeds;
    int seg;
    double seg_pos;   /* input frames consumed inside the current segment */
    double in_pos;    /* absolute input frame */
} stretch_t;

static float sample_at(stretch_t *st, long frame, int ch) {
    if (frame < 0 || frame >= st->frame_count) return 0;
    int16_t v[2] = {0, 0};
    fseek(st->in, st->data_offset + frame * 2L * st->channels, SEEK_SET);
    if (fread(v, 2, st->channels, st->in) != (size_t) st->channels) return 0;
    return v[ch < st->channels ? ch : 0] / 32768.0f;
}

JNIEXPORT jlong JNICALL Java_com_sc_scorecreator_render_helper_AudioStretchHelper_nativeStretchOpen(JNIEnv *env, jclass c,
        jstring input, jlong dataOffset, jlong frameCount, jint channels, jlong clipOffset, jlongArray segFrames, jdoubleArray speeds, jdouble pitch) {
    const char *p = str(env, input);
    FILE *in = p ? fopen(p, "rb") : NULL;
    unstr(env, input, p);
    if (!in || channels < 1 || channels > 2) {
        if (in) fclose(in);
        return 0;
    }
    stretch_t *st = calloc(1, sizeof(stretch_t));
    st->in = in;
    st->data_offset = dataOffset;
    st->frame_count = frameCount;
    st->channels = channels;
    st->segments = (*env)->GetArrayLength(env, segFrames);
    st->seg_frames = malloc(sizeof(long) * (st->segments + 1));
    st->speeds = malloc(sizeof(double) * (st->segments + 1));
    jlong *sf = (*env)->GetLongArrayElements(env, segFrames, NULL);
    jdouble *sp = (*env)->GetDoubleArrayElements(env, speeds, NULL);
    for (int i = 0; i < st->segments; i++) {
        st->seg_frames[i] = sf[i];
        st->speeds[i] = sp[i] > 0 ? sp[i] : 1.0;
    }
    (*env)->ReleaseLongArrayElements(env, segFrames, sf, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, speeds, sp, JNI_ABORT);
    st->in_pos = clipOffset;
    return (jlong) (intptr_t) st;
}

/* Fills the buffer with interleaved stereo frames; answers the frame count, 0 at the end. */
JNIEXPORT jint JNICALL Java_com_sc_scorecreator_render_helper_AudioStretchHelper_nativeStretchRead(JNIEnv *env, jclass c, jlong handle, jfloatArray buffer) {
    stretch_t *st = (stretch_t *) (intptr_t) handle;
    if (!st) return 0;
    int cap = (*env)->GetArrayLength(env, buffer) / 2;
    float *out = malloc(sizeof(float) * cap * 2);
    int n = 0;
    while (n < cap && st->seg < st->segments) {
        if (st->seg_pos >= st->seg_frames[st->seg]) {
            st->seg++;
            st->seg_pos = 0;
            continue;
        }
        long i0 = (long) floor(st->in_pos);
        float t = (float) (st->in_pos - i0);
        for (int ch = 0; ch < 2; ch++) {
            float a = sample_at(st, i0, ch), b = sample_at(st, i0 + 1, ch);
            out[n * 2 + ch] = a + (b - a) * t;
        }
        n++;
        st->in_pos += st->speeds[st->seg];
        st->seg_pos += st->speeds[st->seg];
    }
    (*env)->SetFloatArrayRegion(env, buffer, 0, n * 2, out);
    free(out);
    return n;
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_AudioStretchHelper_nativeStretchClose(JNIEnv *env, jclass c, jlong handle) {
    stretch_t *st = (stretch_t *) (intptr_t) handle;
    if (!st) return;
    fclose(st->in);
    free(st->seg_frames);
    free(st->speeds);
    free(st);
}

/* ---------------- TakeRecorder (stand-in: records silence) ---------------- */

static FILE *take_file;
static int64_t take_start_nanos;
static volatile int64_t take_frames;
static volatile int take_running;
static pthread_t take_thread;

static void *take_loop(void *arg) {
    int16_t silence[441] = {0};
    while (take_running) {
        int64_t due = (now_nanos() - take_start_nanos) * RATE / 1000000000LL;
        while (take_frames + 441 <= due) {
            fwrite(silence, 2, 441, take_file);
            take_frames += 441;
        }
        struct timespec ts = {0, 10000000};
        nanosleep(&ts, NULL);
    }
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_sc_scorecreator_render_helper_TakeRecorder_nativeStart(JNIEnv *env, jclass c, jstring path, jboolean playIn, jint device, jint callbackFrames) {
    if (take_running) return JNI_FALSE;
    const char *p = str(env, path);
    take_file = p ? fopen(p, "wb") : NULL;
    unstr(env, path, p);
    if (!take_file) return JNI_FALSE;
    caf_header(take_file, 1, 0);
    take_frames = 0;
    take_start_nanos = now_nanos();
    take_running = 1;
    pthread_create(&take_thread, NULL, take_loop, NULL);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_sc_scorecreator_render_helper_TakeRecorder_nativeStop(JNIEnv *env, jclass c) {
    if (!take_running) return;
    take_running = 0;
    pthread_join(take_thread, NULL);
    fseek(take_file, 0, SEEK_SET);
    caf_header(take_file, 1, take_frames);
    fclose(take_file);
    take_file = NULL;
}

JNIEXPORT jlong JNICALL Java_com_sc_scorecreator_render_helper_TakeRecorder_frames(JNIEnv *env, jclass c) { return take_frames; }
JNIEXPORT jfloat JNICALL Java_com_sc_scorecreator_render_helper_TakeRecorder_level(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_sc_scorecreator_render_helper_TakeRecorder_stoppedBySelf(JNIEnv *env, jclass c) { return JNI_FALSE; }

JNIEXPORT jbyteArray JNICALL Java_com_sc_scorecreator_render_helper_TakeRecorder_livePeaks(JNIEnv *env, jclass c) {
    /* One zero peak byte per 256 frames recorded. */
    jsize n = (jsize) (take_frames / 256);
    jbyteArray a = (*env)->NewByteArray(env, n);
    return a;
}

JNIEXPORT jlong JNICALL Java_com_sc_scorecreator_render_helper_TakeRecorder_nativeFrameAtNanos(JNIEnv *env, jclass c, jlong nanos) {
    if (!take_running) return -1;
    return (nanos - take_start_nanos) * RATE / 1000000000LL;
}
