/*
 * Keeps a stack of nested progress stages linked through each Stage's parent, with the active
 * stage at the top and a count measured against a total, where -1 means the total is unknown.
 * pushStage and popStage move the active stage and call hooks that subclasses can override.
 * publishProgress and incrementProgress change only the active stage's count. snapshot copies just
 * the active stage, sharing its parent chain. WithStage runs a task inside a pushed stage.
 */
package jp.selvedex.avsoft.android.initnavi;

public class Progress {
    /**
     * Shared instance; wrap hands out snapshots of it, so counts set on those do not change this
     * object's root stage.
     */
    public static final Progress NULL = new Progress("", "", -1);
    public static class Stage {
        public final Stage parent;
        public final String name;
        public final String message;
        public final long total;
        private long count;
        public Stage(Stage parent, String name, String message, long total) {
            this.parent = parent;
            this.name = name;
            this.message = message;
            this.total = total;
        }
        /**
         * Copies the count but keeps the same parent reference, so only this one stage is
         * duplicated.
         */
        private Stage(Stage that) {
            this(that.parent, that.name, that.message, that.total);
            this.count = that.count;
        }
        public final long getCount() {
            return count;
        }
        public final float getRate() {
            // An unknown total reports full completion; otherwise, for example, count 3 of total 4
            // gives 0.75.
            return total == -1L ? 1.0f : (float) count / total;
        }
        private final void setCount(long n) {
            this.count = n;
        }
        private final void incrementCount() {
            this.count ++;
        }
    }

    private Stage mActiveStage = null;
    public Progress(String name, String message) {
        this(name, message, -1);    //indefinite
    }
    public Progress(String name, String message, long total) {
        mActiveStage = new Stage(null, name, message, total);   //root
    }
    private Progress(Progress that) {
        this.mActiveStage = new Stage(that.mActiveStage);
    }
    public final Progress snapshot() {
        return new Progress(this);
    }
    public final Stage getActiveStage() {
        return mActiveStage;
    }
    public final Progress publishProgress(long count) {
        mActiveStage.setCount(count);
        onCountChanged(mActiveStage);
        return this;
    }
    public final Progress incrementProgress() {
        mActiveStage.incrementCount();
        onCountChanged(mActiveStage);
        return this;
    }
    public final Progress pushStage(String name, String message) {
        return pushStage(name, message, -1);
    }
    public final Progress pushStage(String name, String message, long total) {
        mActiveStage = new Stage(mActiveStage, name, message, total);
        onStagePushed(mActiveStage);
        return this;
    }
    public final Progress popStage() {
        Stage s = mActiveStage;
        // Popping the root stage sets the active stage to null.
        mActiveStage = mActiveStage.parent;
        onStagePopped(s);
        return this;
    }
    /**
     * Walks back to the root without calling onStagePopped for the dropped stages; the root keeps
     * its count.
     */
    public final Progress clear() {
        Stage s = mActiveStage;
        while (s.parent != null) {
            s = s.parent;
        }
        mActiveStage = s;
        return this;
    }
    public final String getAbsoluteStageName() {
        String n = "";
        // Prepends each name from the active stage up to the root, so root "a" with child "b"
        // yields "a.b." with a trailing dot.
        for (Stage j = mActiveStage; j != null; j = j.parent) {
            n = j.name + "." + n;
        }
        return n;
    }
    protected void onCountChanged(Stage s) {
    }
    protected void onStagePushed(Stage s) {
    }
    protected void onStagePopped(Stage s) {
    }

    public static Progress wrap(Progress p) {
        return p == null ? Progress.NULL.snapshot() : p;
    }

    public static abstract class WithStage<Param,Result> {
        private final Progress progress;
        private final String name;
        private final String message;
        private final long total;
        public WithStage(Progress progress, String name, String message) {
            this(progress, name, message, -1);
        }
        public WithStage(Progress progress, String name, String message, long total) {
            // A null progress becomes a snapshot of NULL, so doIt always gets a usable object.
            this.progress = Progress.wrap(progress);
            this.name = name;
            this.message = message;
            this.total = total;
        }
        /**
         * The finally block pops the stage even when doIt throws, keeping pushes and pops paired.
         */
        public final Result execute(Param... param) {
            progress.pushStage(name, message, total);
            try {
            	return doIt(progress, param);
            } finally {
            	progress.popStage();
            }
        }
        /**
         * Package-private, so only subclasses in this package can implement it.
         */
        abstract Result doIt(Progress progress, Param... param);
    }
}
