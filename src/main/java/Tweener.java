/**
 * Computes an int animation value from the wall-clock time since start, in one of three modes
 * picked by the factory methods: linear, ease-in-out or fling. start must be called before
 * getValue, because elapsed time is measured from startTime. Linear and ease-in-out move between
 * two values over a duration in milliseconds, and ease-in-out accelerates evenly for the first
 * half, then decelerates. Fling begins at a velocity and slows down, and its duration is the time
 * until the velocity reaches zero.
 */
public final class Tweener {
    private int mode;

    private int from;

    private int to;

    private int duration;

    private long startTime;

    private float velocity;

    private float deceleration;

    private Tweener(int from, int to, int duration) {
        this.from = from;
        this.to = to;
        this.duration = duration;
    }

    private Tweener(int from, float velocity, float deceleration) {
        this.from = from;
        this.velocity = velocity;
        this.deceleration = deceleration;
        // Time to stop under constant deceleration; e.g. velocity 2 per ms with deceleration 0.01
        // gives 200 ms.
        this.duration = ((int) (Math.abs(velocity) / deceleration));
    }

    public static Tweener linear(int from, int to, int duration) {
        Tweener t = new Tweener(from, to, duration);
        t.mode = 0;
        return t;
    }

    public static Tweener easeInOut(int from, int to, int duration) {
        Tweener t = new Tweener(from, to, duration);
        t.mode = 1;
        return t;
    }

    public static Tweener fling(int from, float velocity, float deceleration) {
        Tweener t = new Tweener(from, velocity, deceleration);
        t.mode = 2;
        return t;
    }

    public final void start() {
        this.startTime = System.currentTimeMillis();
    }

    public final boolean isFinished() {
        return System.currentTimeMillis() > this.startTime + this.duration;
    }

    public final int getValue() {
        float time;
        if (this.mode == 1) {
            if (isFinished()) {
                return this.to;
            }
            float len = this.duration;
            time = Math.min((float) (int) (System.currentTimeMillis() - this.startTime), len);
            float range = Math.abs(this.to - this.from);
            float a = len / 2.0F;
            // Acceleration chosen so that half the duration covers half the range: fs*a*a/2 equals
            // range/2.
            float fs = range / (a * a);
            if (this.from < this.to) {
                if (time > a) {
                    return this.from + (int) (fs * (-a * a + 2.0F * a * time - time * time / 2.0F));
                }
                return this.from + (int) (fs * time * time / 2.0F);
            }
            // When moving downward the curve is mirrored in time, measured back from the target
            // end.
            float timeLeft = len - time;
            if (timeLeft > a) {
                return this.to + (int) (fs * (-a * a + 2.0F * a * timeLeft - timeLeft * timeLeft / 2.0F));
            }
            return this.to + (int) (fs * timeLeft * timeLeft / 2.0F);
        }
        if (this.mode == 2) {
            time = Math.min((float) (int) (System.currentTimeMillis() - this.startTime), this.duration);
            // Distance is |v|t minus d*t*t/2, with t capped at the stop time; the sign of the
            // velocity sets the direction.
            int range = (int) (Math.abs(this.velocity) * time - this.deceleration * (time * time / 2.0F));
            if (this.velocity < 0.0F) {
                range = -range;
            }
            return range + this.from;
        }
        if (isFinished()) {
            return this.to;
        }
        float len = this.duration;
        time = (float) (int) (System.currentTimeMillis() - this.startTime);
        float range = this.to - this.from;
        int val = (int) (this.from + time / len * range);
        if (this.to < this.from) {
            // The value is clamped so it never passes the target.
            return Math.max(this.to, val);
        }
        return Math.min(this.to, val);
    }
}
