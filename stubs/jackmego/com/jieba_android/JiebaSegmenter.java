// Stand-in for the jieba_android segmenter (jackmego.com.jieba_android.JiebaSegmenter), which no
// registry here serves. It hands on to com.huaban:jieba-analysis, whose dictionary ships in its jar.
package jackmego.com.jieba_android;

import android.content.Context;

import java.util.List;

public class JiebaSegmenter {
    private static volatile JiebaSegmenter sInstance;

    private final com.huaban.analysis.jieba.JiebaSegmenter mSegmenter;

    private JiebaSegmenter() {
        mSegmenter = new com.huaban.analysis.jieba.JiebaSegmenter();
    }

    /** Loads the dictionary once; the context is not needed by the jar-backed segmenter. */
    public static void init(Context context) {
        if (sInstance != null) return;
        synchronized (JiebaSegmenter.class) {
            if (sInstance == null) sInstance = new JiebaSegmenter();
        }
    }

    /** null until {@link #init(Context)} has run. */
    public static JiebaSegmenter getJiebaSegmenterSingleton() {
        return sInstance;
    }

    /** The words of the text, in order. */
    public List<String> getDividedString(String text) {
        return mSegmenter.sentenceProcess(text);
    }
}
