/*
 * Decides when a camera view has stayed still long enough. Each look compares the four corner
 * points with those of the previous look, or, when no quad is given, tests the motion value against
 * a floor taken from recent values. After LOOKS steady looks in a row, a timer starts, and the
 * result rises from 0 to 100 over HOLD units of now. Any unsteady look clears the count and the
 * timer. reset clears the corners and the timer but keeps the motion history.
 */
package com.velsaza.printer;

/** "حُكم الثبات": بيتابع أركان المستند وقيمة الحركة من رؤية للتانية، ويرجّع تقدّم الثبات
 *  من 0 لـ100، أو -1 لو الكادر مش ثابت. */
public class Steady {

    /** أقصى حركة لأي ركن بين رؤيتين عشان الكادر يتحسب ثابت. */
    public static final float SAME = 0.03f;
    /** أرضية الحركة الافتراضية قبل ما يتجمع تاريخ كفاية. */
    static final float QUIET_FLOOR = 2.0f;
    /** أقصى قيمة مقبولة للحركة. */
    static final float QUIET_CAP = 8.0f;
    /** عدد الرؤى المتتالية قبل ما المؤقت يبدأ. */
    public static final int LOOKS = 3;
    /** مدة الثبات المطلوبة قبل ما النسبة توصل 100. */
    public static final long HOLD = 420;
    /** عدد قيم الحركة المحفوظة. */
    static final int HISTORY = 10;

    private final float[] hist = new float[HISTORY]; // آخر قيم للحركة، منها بتتحسب الأرضية
    private float[] lastQuad;
    private int histN, histAt, looks;
    private long since;

    public void reset() { lastQuad = null; looks = 0; since = 0; }

    /** رؤية واحدة. بترجع -1 لو مش ثابت أو لسه الرؤى المتتالية أقل من LOOKS،
     *  وإلا نسبة 0-100 من أول الثبات لحد HOLD. */
    public int look(float[] quad, float motion, long now) {
        boolean quadSteady = false;
        // Each corner's x and y sit at 4i and 4i+1; other slots are not read. The first quad after
        // a reset always counts as unsteady.
        if (quad != null && lastQuad != null && quad.length >= 16 && lastQuad.length >= 16) {
            float worst = 0;
            for (int i = 0; i < 4; i++) {
                float dx = quad[4*i] - lastQuad[4*i], dy = quad[4*i+1] - lastQuad[4*i+1];
                float d = (float) Math.sqrt(dx*dx + dy*dy);
                if (d > worst) worst = d;
            }
            quadSteady = worst < SAME;
        }
        lastQuad = quad;
        float floor = QUIET_FLOOR;
        // With fewer than 3 stored values, the floor is QUIET_FLOOR; otherwise it is their
        // minimum, taken before the current value is added.
        if (histN >= 3) { floor = Float.MAX_VALUE;
            for (int i = 0; i < histN; i++) if (hist[i] < floor) floor = hist[i]; }
        hist[histAt] = motion; histAt = (histAt + 1) % hist.length;
        if (histN < hist.length) histN++;
        // For example, a floor of 2.0 allows motion up to 3.2, and a floor of 0.5 allows up to 1.2.
        boolean motionSteady = motion <= QUIET_CAP && motion <= Math.max(1.2f, floor * 1.6f);
        // Motion counts only when quad is null; a quad that moved fails even if motion would
        // pass.
        if (quadSteady || quad == null && motionSteady) {
            if (++looks < LOOKS) return -1;
            if (since == 0) since = now;
            long t = now - since;
            // For example, 210 after the timer started gives 210*100/420 = 50.
            return t >= HOLD ? 100 : (int) (t * 100L / HOLD);
        } else {
            looks = 0; since = 0;
            return -1;
        }
    }

}
