package com.lorrero.otc.infra.mw_proxy;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.lorrero.otc.common.tool.log.OLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.engine.SystemWebView;

/**
 * Evaluates a JavaScript expression in the middleware web view and waits for its value.
 *
 * The object is registered on the web view under getInterfaceName() ("SynchronousJavascriptInterface").
 * getJSValue evaluates, with WebView.evaluateJavascript, the script
 *   (function(){var v;try{v=String(EXPRESSION);}catch(e){v=null;}SynchronousJavascriptInterface.setValue('ID',v);})()
 * where ID is a number that identifies the request. The page answers by calling setValue(ID, value)
 * on this object, from any thread; getJSValue returns that value, or null when no answer comes
 * within TIMEOUT_MS.
 * Called on the UI thread (as the middleware polling does), the script is evaluated at once and the
 * UI thread waits: the answer must then come from another thread (the web view's JavaScript thread)
 * or during the evaluateJavascript call itself.
 */
public class SynchronousJavascriptInterface {

	private static final String TAG = "SynchronousJavascriptInterface";

	private static final long TIMEOUT_MS = 3000;

	private final AtomicInteger lastRequestId = new AtomicInteger(0);
	private final Map<String, Request> requests = new ConcurrentHashMap<String, Request>();

	private static class Request {
		final CountDownLatch answered = new CountDownLatch(1);
		volatile String value;
	}

	public String getInterfaceName() {
		return SynchronousJavascriptInterface.class.getSimpleName();
	}

	/**
	 * Called by the page with the value of the expression of request requestId.
	 */
	@JavascriptInterface
	public void setValue(String requestId, String value) {
		Request request = requests.get(requestId);
		if (request != null) {
			request.value = value;
			request.answered.countDown();
		} else {
			OLog.getLogger().warn(TAG, "setValue() for no pending request: " + requestId);
		}
	}

	public String getJSValue(final SystemWebView view, String jsExpression) {
		String requestId = String.valueOf(lastRequestId.incrementAndGet());
		Request request = new Request();
		requests.put(requestId, request);

		final String script = "(function(){var v;try{v=String(" + jsExpression + ");}catch(e){v=null;}"
				+ getInterfaceName() + ".setValue('" + requestId + "',v);})()";
		// the web view is used on the UI thread only
		if (Looper.myLooper() == Looper.getMainLooper()) {
			view.evaluateJavascript(script, null);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					view.evaluateJavascript(script, null);
				}
			});
		}

		try {
			if (!request.answered.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				OLog.getLogger().warn(TAG, "getJSValue() no answer for: " + jsExpression);
			}
		} catch (InterruptedException e) {
			OLog.getLogger().warn(TAG, "getJSValue() interrupted: " + jsExpression);
		} finally {
			requests.remove(requestId);
		}
		return request.value;
	}
}
