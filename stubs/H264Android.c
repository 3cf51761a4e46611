/*
 * Stand-in for the prebuilt native decoder libH264Android.so that
 * com.calnonia.testservice.H264Android loads. It hands the work to FFmpeg's
 * libavcodec (h264) and libswscale: one decoder, w x h pictures as RGB565 little-endian.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frame;
static struct SwsContext *sws;
static int out_w, out_h;

JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_releaseDecoder(JNIEnv *env, jobject obj)
{
	sws_freeContext(sws);
	sws = NULL;
	av_frame_free(&frame);
	av_packet_free(&pkt);
	avcodec_free_context(&ctx);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_initDecoder(JNIEnv *env, jobject obj, jint width, jint height)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);

	Java_com_calnonia_testservice_H264Android_releaseDecoder(env, obj);
	ctx = avcodec_alloc_context3(codec);
	ctx->thread_count = 1;
	ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	pkt = av_packet_alloc();
	frame = av_frame_alloc();
	out_w = width;
	out_h = height;
	return avcodec_open2(ctx, codec, NULL) < 0 ? -1 : 0;
}

/* Decodes one Annex-B access unit; returns the bytes written to out, 0 when no picture came out, < 0 on error. */
JNIEXPORT jint JNICALL Java_com_calnonia_testservice_H264Android_dalDecoder(JNIEnv *env, jobject obj, jbyteArray in, jint insize, jbyteArray out)
{
	int size = out_w * out_h * 2, ret;
	uint8_t *dst[4];
	int dst_linesize[4] = { out_w * 2 };

	if (ctx == NULL || (*env)->GetArrayLength(env, out) < size || av_new_packet(pkt, insize) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *)pkt->data);
	ret = avcodec_send_packet(ctx, pkt);
	av_packet_unref(pkt);
	if (ret < 0 || avcodec_receive_frame(ctx, frame) < 0)
		return ret < 0 ? ret : 0;

	sws = sws_getCachedContext(sws, frame->width, frame->height, frame->format,
			out_w, out_h, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
	dst[0] = (uint8_t *)(*env)->GetByteArrayElements(env, out, NULL);
	sws_scale(sws, (const uint8_t * const *)frame->data, frame->linesize, 0, frame->height, dst, dst_linesize);
	(*env)->ReleaseByteArrayElements(env, out, (jbyte *)dst[0], 0);
	av_frame_unref(frame);
	return size;
}
