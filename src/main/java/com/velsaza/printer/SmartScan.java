/*
 * Checks whether the ML Kit document scanner can run on this device and, if it can, launches it so
 * the scanned pages come back to the host activity under the caller's request code. Callers can
 * use unavailable first to show a reason in place of the scan option, then call start. Every
 * failure during setup, intent creation or launch goes to Out.failed with the notReady text, and
 * nothing is thrown. The importFailed text is for the result side, after the scanner has returned
 * pages.
 */
package com.velsaza.printer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

/**
 * "المسح الذكي": ماسح المستندات من جوجل (ML Kit Document Scanner).
 * الكود ده بس بيطلب الماسح ويبلّغ لو فشل — بدون crash.
 */
final class SmartScan {

    /** أقصى عدد صفحات في جلسة المسح. */
    private static final int PAGE_LIMIT = 30;

    /**
     * This is the only callback, and it reports failures only; a successful scan arrives through
     * the host activity's result callback with the given request code.
     */
    interface Out { void failed(String reason); }

    private SmartScan() {}

    /**
     * لو الماسح مش متاح على الجهاز ده يرجّع رسالة عربية، وإلا يرجّع null.
     * بيفحص توفّر خدمات جوجل بلاي من غير ما يشغّل الماسح.
     */
    static String unavailable(Context ctx) {
        try {
            // Only the Play services status code is read here, and no scanner is created.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
            if (code == ConnectionResult.SUCCESS) return null;
            // Only the two update-related codes get the "update Play services" message; any other
            // non-success code gets the camera-fallback message.
            if (code != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                    && code != ConnectionResult.SERVICE_UPDATING)
                return "المسح الذكي بيشتغل بخدمات جوجل بلاي، ومش موجودة على الموبايل ده. "
                        + "امسح بالكاميرا من هنا عادي.";
            return "المسح الذكي محتاج نسخة أحدث من خدمات جوجل بلاي. حدّثها من جوجل بلاي "
                    + "وجرّب تاني، أو امسح بالكاميرا من هنا.";
        } catch (Throwable t) {
            // Any throwable from the availability check becomes this generic message, so the
            // caller gets text back instead of a crash.
            return "المسح الذكي مش متاح على الموبايل ده. امسح بالكاميرا من هنا عادي.";
        }
    }

    /** رسالة عربية موحّدة لما الماسح مش جاهز أو محتاج تنزيل أولي. */
    static String notReady() {
        return "مسح جوجل محتاج ينزّل ملف صغير من النت أول مرة. التنزيل مش تم، فمفيش مسح دلوقتي. "
                + "وصّل النت وجرّب تاني، أو امسح بالكاميرا من هنا.";
    }

    /** رسالة لما الصفحات اللي رجعت من الماسح متتضافش للمستند. */
    static String importFailed() {
        return "جوجل رجّع الصفحات، بس مش قادر أضيفها للمستند. جرّب تاني، أو امسح بالكاميرا.";
    }

    /**
     * يشغّل الماسح؛ النتيجة بتروح للأكتفيتي بـrequestCode.
     * أي خطأ (في الإعداد أو في فتح الماسح) بيتبلّغ لـout.failed برسالة notReady().
     */
    static void start(final Activity host, final int requestCode, final Out out) {
        final GmsDocumentScannerOptions opts;
        try {
            // Gallery import is off, so every page comes from the camera; a session holds at most
            // PAGE_LIMIT pages, returned only as JPEG.
            opts = new GmsDocumentScannerOptions.Builder()
                    .setGalleryImportAllowed(false)       // من غير استيراد صور من المعرض
                    .setPageLimit(PAGE_LIMIT)
                    .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                    .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                    .build();
        } catch (Throwable t) {
            out.failed(notReady());
            return;
        }
        try {
            // getStartScanIntent is asynchronous: start returns right away, and only one of the
            // two listeners runs later.
            GmsDocumentScanner scanner = GmsDocumentScanning.getClient(opts);
            scanner.getStartScanIntent(host)
                    .addOnSuccessListener(new OnSuccessListener<IntentSender>() {
                        @Override
                        public void onSuccess(IntentSender sender) {
                            try {
                                // نخبّر MainActivity إننا خارجين للماسح قبل ما نفتحه
                                if (host instanceof MainActivity) {
                                    ((MainActivity) host).awayForUs();
                                }
                                // Flags and extras are all zero or null, so the scanner intent is
                                // sent unchanged; its result comes back to host under requestCode.
                                host.startIntentSenderForResult(sender, requestCode, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException | ActivityNotFoundException e) {
                                out.failed(notReady());
                            } catch (Throwable t) {
                                out.failed(notReady());
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Any failure to produce the scanner intent gets the same notReady
                            // message as a failed launch.
                            out.failed(notReady());
                        }
                    });
        } catch (Throwable t) {
            // This catches synchronous errors from getClient or from registering the listeners;
            // errors inside the listeners are handled there.
            out.failed(notReady());
        }
    }
}
