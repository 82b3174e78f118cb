package com.welsatra.fillit;

import android.os.Handler;
import android.os.Looper;

/**
 * 倒计时用的Handler：在主线程上把消息交给callback处理
 */
public class TimerHandler extends Handler {
	public TimerHandler(Handler.Callback callback) {
		super(Looper.getMainLooper(), callback);
	}
}
