package com.core.listener;

import android.graphics.Bitmap;

/**
 * Stand-in for the register SDK's callback interface: the methods RegisterView implements.
 */
public interface OnRegisterResultListener {
	void getVericationCodeBegin();

	void getVericationCodeFail(String errorMsg);

	void getVericationCodeSuccess(Bitmap bitmap);

	void registerBegin();

	void registerFail(String errorMsg);

	void registerSuccess(String userId);

	void verificationBegin();

	void verificationFail(String errorMsg);

	void verificationSuccess(String msg);
}
