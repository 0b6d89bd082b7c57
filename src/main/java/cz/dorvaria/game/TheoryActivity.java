/*
 * Shows one lesson's theory as HTML in a WebView. The lesson is chosen by the "lesson_idx" extra
 * and, when the two-level menu is enabled, also by "lessontop_idx". onCreate resolves the lesson
 * and sets up the WebView and title, then setupTheoryHtml loads the HTML with a font size from the
 * fontsize_webview dimension. Back returns to GameSelectionActivity for the same lesson.
 */
package cz.dorvaria.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TheoryActivity extends GameAbstractActivity
{
	public static final String TAG = TheoryActivity.class.getSimpleName();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theory);
        forceKeepScreenOrientation();
        mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
        mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
        // With the two-level menu, lesson_idx counts within the top lesson, otherwise within all
        // lessons.
        if (mGameDef.twoLevelMenuEnabled) {
            LessonTop lessonTop = mGameDef.getLessonTop(mCurrentLessonTopIdx);
            mLesson = lessonTop.getLesson(mCurrentLessonIdx);
        } else {
    		mLesson = mGameDef.getLesson(mCurrentLessonIdx);
        }
        WebViewClient webViewClient = new WebViewClient() {
	        public void onPageFinished(WebView webView, String url) {
                mWebView.clearAnimation();
	        }
	    };
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(webViewClient);
        mLessonName = (TextView)findViewById(R.id.lesson_name);
        if (mLessonName != null) {
			mLessonName.setTypeface(mFontAmatic);
			mLessonName.setText(mLesson.name);
		}
        setupTheoryHtml(mLesson);
		Log.d(TAG, "lesson name: "+ mLesson.name);
		Log.d(TAG, "lesson theory: "+ mLesson.theory);
    }
    
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setupTheoryHtml(Lesson lesson) {
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Only on API 11 through 15 is a software layer set, through a reflective call; any
        // exception leaves the default layer.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
        {
            try
            {
                Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
                method.invoke(mWebView, View.LAYER_TYPE_SOFTWARE, new Paint()); 
            }
            catch (Exception e)
            {
            }
        }
        // HTML is loaded as a string with no base URL, with the font size passed in pixels.
        mWebView.loadDataWithBaseURL(null, lesson.getTheoryHtml(getResources().getDimensionPixelSize(R.dimen.fontsize_webview)),  
        	"text/html", "utf-8", null);
    }

	@Override
	public void onBackPressed() {
		Intent i;
		// Android Back from Theory must go to Game Selection!
        i = new Intent(this, GameSelectionActivity.class);
        i.putExtra("lesson_idx", mCurrentLessonIdx);
        i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
	}

    private Lesson mLesson;
    private int mCurrentLessonIdx;
    private int mCurrentLessonTopIdx;
    private WebView mWebView;
}
