package com.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.core.listener.OnRegisterResultListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the register SDK, a sign-in service that cannot be had here. It keeps its accounts
 * in memory and answers through the listener at once: a verification image with a random code,
 * registration that checks that code and a free user name, and for the mobile route an SMS code
 * that the verification step must match. getVerificationCode and getMobileCode show what the
 * image and the SMS would show a person.
 */
public class RegisterLogicProvider {
	private static RegisterLogicProvider instance;
	private final Random random = new Random();
	private final Map<String, Integer> users = new HashMap<String, Integer>();
	private final Map<Integer, Integer> mobileCodes = new HashMap<Integer, Integer>();
	private OnRegisterResultListener listener;
	private String action = "", email, method, mobile, source, userName, userPwd, verificationCode;
	private String shownCode;
	private int timeOut;

	public static synchronized RegisterLogicProvider getInstance() {
		if (instance == null)
			instance = new RegisterLogicProvider();
		return instance;
	}

	public void setOnRegisterResultListener(OnRegisterResultListener listener) {
		this.listener = listener;
	}

	public void setAction(String action) { this.action = action; }

	public String getAction() { return action; }

	public void setEmail(String email) { this.email = email; }

	public void setMethod(String method) { this.method = method; }

	public void setMobile(String mobile) { this.mobile = mobile; }

	public void setSource(String source) { this.source = source; }

	public void setTimeOut(int timeOut) { this.timeOut = timeOut; }

	public void setUserName(String userName) { this.userName = userName; }

	public void setUserPwd(String userPwd) { this.userPwd = userPwd; }

	public void setVerificationCode(String code) { this.verificationCode = code; }

	public String getVerificationCode() { return shownCode; }

	public Integer getMobileCode(int userId) { return mobileCodes.get(userId); }

	// 生成新的验证码图片
	public void showVerificationCode() {
		listener.getVericationCodeBegin();
		shownCode = String.valueOf(1000 + random.nextInt(9000));
		Bitmap bitmap = Bitmap.createBitmap(80, 32, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.LTGRAY);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(22);
		canvas.drawText(shownCode, 8, 24, paint);
		listener.getVericationCodeSuccess(bitmap);
	}

	public void register() {
		listener.registerBegin();
		if (shownCode == null || !shownCode.equals(verificationCode)) {
			listener.registerFail("验证码错误");
		} else if (users.containsKey(userName)) {
			listener.registerFail("用户名已存在");
		} else if (userPwd == null || userPwd.length() == 0
				|| (action.equals("register_by_mobile") ? mobile : email).length() == 0) {
			listener.registerFail("注册信息不完整");
		} else {
			int userId = 100000 + users.size() + 1;
			users.put(userName, userId);
			shownCode = null;
			if (action.equals("register_by_mobile"))
				mobileCodes.put(userId, 100000 + random.nextInt(900000));
			listener.registerSuccess(String.valueOf(userId));
		}
	}

	public void verificationMobileCode(int userId, int code) {
		listener.verificationBegin();
		Integer expected = mobileCodes.get(userId);
		if (expected != null && expected == code) {
			mobileCodes.remove(userId);
			listener.verificationSuccess("ok");
		} else {
			listener.verificationFail("短信验证码错误");
		}
	}
}
