package com.cytalor.platform.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;

/**
 * A WebView with pull to refresh. It is a vertical LinearLayout with two children: 0 the header
 * label (a TextView, GONE while idle) and 1 the WebView that getRefreshableView returns.
 * <p>
 * A drag down that starts while the page is scrolled to the top is taken from the WebView by
 * onInterceptTouchEvent and followed in onTouchEvent. The header then shows the pull text, and the
 * release text once the drag passes PULL_THRESHOLD_DP. Releasing past it starts a refresh through
 * the listener; releasing before it just hides the header. Any other touch is left to the WebView,
 * so the page scrolls as usual.
 */
public class PullToRefreshWebView extends LinearLayout {

	/**
	 * relod is called when a pull is released past the threshold, complete when the page's
	 * progress reaches 100.
	 */
	public interface ReLoadListener {
		void relod();

		void complete();
	}

	/**
	 * How far, in dp, a drag must go down before releasing it refreshes.
	 */
	private static final int PULL_THRESHOLD_DP = 60;

	private Context context;
	private ReLoadListener listener;
	private TextView header;
	private WebView webView;

	/**
	 * Text shown while refreshing. Null means the language's loading text.
	 */
	private String refreshingLabel;

	/**
	 * False after setModeNone. setRefreshing still works then.
	 */
	private boolean pullEnabled = true;
	private boolean refreshing;

	/**
	 * True while this gesture is a pull, so its events are kept from the WebView.
	 */
	private boolean pulling;

	/**
	 * True while this gesture may still turn into a pull: it started with the page at the top and
	 * has not moved up or sideways yet.
	 */
	private boolean mayPull;
	private float downX;
	private float downY;

	private int touchSlop;
	private int threshold;

	public PullToRefreshWebView(Context context, ReLoadListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		// Movement within the slop is treated as a tap or jitter, never as a pull.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// In pixels: 60 dp is 120 px on a screen of density 2.
		threshold = Tools.dip2px(context, PULL_THRESHOLD_DP);
		setOrientation(LinearLayout.VERTICAL);
		initHeader();
		initWebView();
	}

	private void initHeader() {
		header = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(lp);
		header.setGravity(Gravity.CENTER);
		// Dark grey, because the pages sit on white, where the theme's default light text would
		// not show.
		header.setTextColor(0xFF666666);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		int padding = Tools.dip2px(context, 12);
		header.setPadding(padding, padding, padding, padding);
		header.setVisibility(View.GONE);
		addView(header);
	}

	private void initWebView() {
		webView = new WebView(context);
		// Height 0 with weight 1 gives the WebView all the room the header leaves.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
		webView.setLayoutParams(lp);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// This fires on every progress report of 100, whether the load came from a pull or
				// not, so complete is not tied to relod.
				if (newProgress >= 100 && listener != null) {
					listener.complete();
				}
			}
		});
		addView(webView);
	}

	public WebView getRefreshableView() {
		return webView;
	}

	/**
	 * Shows the header with the refreshing text. Pulling is ignored until onRefreshComplete.
	 */
	public void setRefreshing() {
		// refreshing makes canPull false, so new pulls are ignored until onRefreshComplete.
		refreshing = true;
		showHeader(getRefreshingLabel());
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	/**
	 * Turns pulling off for good. setRefreshing and onRefreshComplete still show and hide the
	 * header.
	 */
	public void setModeNone() {
		pullEnabled = false;
		// A gesture already taken from the WebView ends here and hides the header; its remaining
		// events pass to the default handling.
		if (pulling) {
			cancelPull();
		}
		mayPull = false;
	}

	/**
	 * Sets the text shown while refreshing. Null or empty goes back to the loading text.
	 */
	public void setPullToRefreshLabel(String label) {
		refreshingLabel = label;
		// While idle, only the label is stored; the next setRefreshing shows it.
		if (refreshing) {
			header.setText(getRefreshingLabel());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While disabled or refreshing, nothing is intercepted and the WebView gets every touch.
		if (!canPull()) {
			return false;
		}
		// ACTION_MASK drops the pointer index, so multi-touch actions still match these cases.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			// The down is never intercepted, so the WebView still sees taps and the start of its
			// own scrolls.
			return false;
		case MotionEvent.ACTION_MOVE:
			// Returning true sends the WebView a cancel, and the rest of the gesture comes to
			// onTouchEvent.
			return checkPullStart(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mayPull = false;
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Only reached when the WebView did not take the touch. Keep the gesture if it could
			// become a pull, otherwise nothing more of it is needed.
			if (canPull()) {
				startGesture(ev);
				if (mayPull) {
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pulling) {
				// dy is measured from the down point, not from the last move.
				updatePull(ev.getY() - downY);
				return true;
			}
			if (checkPullStart(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pulling) {
				finishPull(ev.getY() - downY);
				return true;
			}
			mayPull = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				cancelPull();
				return true;
			}
			mayPull = false;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean canPull() {
		return pullEnabled && !refreshing;
	}

	private void startGesture(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		pulling = false;
		// Only a gesture that starts with the page at the top may become a pull.
		mayPull = webView.getScrollY() == 0;
	}

	/**
	 * Decides on a move whether the gesture has become a pull: down past the touch slop, more down
	 * than sideways, with the page still at the top. A move up or sideways first leaves the
	 * gesture to the WebView. Returns whether the gesture is now a pull.
	 */
	private boolean checkPullStart(MotionEvent ev) {
		if (pulling) {
			return true;
		}
		if (!mayPull || !canPull()) {
			return false;
		}
		float dy = ev.getY() - downY;
		float dx = Math.abs(ev.getX() - downX);
		// With a slop of 16 px, a move of dy 20 and dx 5 starts a pull. A move of dy 20 and dx 25
		// does not, and it rules one out because dx passes the slop.
		if (dy > touchSlop && dy > dx) {
			// The page may have scrolled since the down; then the gesture stays with the WebView.
			if (webView.getScrollY() == 0) {
				pulling = true;
				updatePull(dy);
			} else {
				mayPull = false;
			}
		} else if (dy < -touchSlop || dx > touchSlop) {
			mayPull = false;
		}
		return pulling;
	}

	/**
	 * Shows the pull or release text for a drag of dy pixels. A refresh started by someone else
	 * while the finger is down keeps its own text.
	 */
	private void updatePull(float dy) {
		if (refreshing) {
			return;
		}
		if (!pullEnabled) {
			cancelPull();
			return;
		}
		if (dy >= threshold) {
			showHeader(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_release_refresh));
		} else {
			showHeader(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_pull_refresh));
		}
	}

	private void finishPull(float dy) {
		// The gesture state is cleared first, so the next gesture starts fresh even when a refresh
		// is already running.
		pulling = false;
		mayPull = false;
		if (refreshing) {
			return;
		}
		if (pullEnabled && dy >= threshold) {
			setRefreshing();
			if (listener != null) {
				listener.relod();
			}
		} else {
			header.setVisibility(View.GONE);
		}
	}

	private void cancelPull() {
		pulling = false;
		mayPull = false;
		// A running refresh keeps its header until onRefreshComplete.
		if (!refreshing) {
			header.setVisibility(View.GONE);
		}
	}

	private void showHeader(String text) {
		header.setText(text);
		header.setVisibility(View.VISIBLE);
	}

	private String getRefreshingLabel() {
		// An empty label counts as unset.
		if (!TextUtils.isEmpty(refreshingLabel)) {
			return refreshingLabel;
		}
		return LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_pull_loading);
	}
}
