/*
 * Drives the account registration screen: it inflates the layout, wires its buttons and passes the
 * form data to the shared RegisterLogicProvider, which reports back through the
 * OnRegisterResultListener callbacks. The email and mobile buttons flip the ViewFlipper to child
 * 1, hiding or showing the mobile row. That visibility later picks the register action and decides
 * where registerSuccess goes: SMS code entry at child 2 or the success page at child 3. State
 * carries between calls. registerSuccess stores the userId that msgVerify parses, reg keeps the
 * email that picks the mailbox link, and each begin callback creates the progress dialog that its
 * fail or success callback dismisses.
 */
package com.hj.en_zcbd.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.core.RegisterLogicProvider;
import com.core.listener.OnRegisterResultListener;
import com.hj.en_zcbd.Library;
import com.hj.en_zcbd.R;
import com.hj.en_zcbd.utils.Const;

/**
 * 注册界面类
 */

public class RegisterView implements OnRegisterResultListener {
	/**
	 * Trimmed address from the last email-mode registration, matched against domain markers in
	 * registerSuccess.
	 */
	private String email = "";
	/**
	 * Webmail login link opened by the activate button; while it is empty the button does nothing.
	 */
	private String mailboxLoginUrl = "";
	Library context;
	View view;
	/**
	 * Null until registerBegin or verificationBegin runs, so the fail and success callbacks depend
	 * on their begin callback having come first.
	 */
	ProgressDialog progressDialog;
	Resources res;
	public ViewFlipper vf;// ViewFlipper特效
	ProgressBar imageLoading;// 圆圈
	EditText edit_account, edit_password, edit_confirm_psw, edit_email,
			edit_mobile, edit_verifyCode, edit_msgVerifyCode;// 文本输入框
	LinearLayout register_ll_reg;
	RelativeLayout rl_mobile;
	ImageView verifyImage;
	Button button_email, button_mobile, button_register,button_verify,button_back;
	RegisterLogicProvider mLogicProvider;
	LinearLayout ll_activate;
	Button button_activate;
	private InputMethodManager imm = null;
	/**
	 * Set by registerSuccess; while it is still empty, msgVerify's parse of it throws and the
	 * wrong-code toast is shown.
	 */
	String userId = "";

	public RegisterView(Library context) {
		this.context = context;
		view = View.inflate(this.context, R.layout.register, null);
		res = this.context.getResources();
		vf = (ViewFlipper) view.findViewById(R.id.register_viewflipper);
		imageLoading = (ProgressBar) view
				.findViewById(R.id.verifyImage_loading);
		edit_account = (EditText) view.findViewById(R.id.register_edit_account);
		edit_password = (EditText) view
				.findViewById(R.id.register_edit_password);
		edit_confirm_psw = (EditText) view
				.findViewById(R.id.register_edit_confirm_psw);
		edit_email = (EditText) view.findViewById(R.id.register_edit_email);
		edit_mobile = (EditText) view.findViewById(R.id.register_edit_mobile);
		edit_verifyCode = (EditText) view
				.findViewById(R.id.register_edit_verifyCode);
		edit_msgVerifyCode = (EditText) view
				.findViewById(R.id.register_edit_msgVerifyCode);
		register_ll_reg = (LinearLayout) view
				.findViewById(R.id.register_ll_reg);
		rl_mobile = (RelativeLayout) view.findViewById(R.id.register_rl_phone);
		verifyImage = (ImageView) view
				.findViewById(R.id.register_verifyImage);
		// Tapping the verification image asks the provider for a fresh code.
		verifyImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLogicProvider.showVerificationCode();
			}
		});
		button_email = (Button) view.findViewById(R.id.register_button_email);
		button_email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Email mode hides the mobile row; reg and registerSuccess test
				// rl_mobile.isShown(), so this visibility is what selects email registration.
				register_ll_reg.setBackgroundResource(R.drawable.bg02);
				rl_mobile.setVisibility(View.GONE);
				vf.setDisplayedChild(1);
				mLogicProvider.showVerificationCode();
			}
		});
		button_mobile = (Button) view.findViewById(R.id.register_button_mobile);
		button_mobile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register_ll_reg.setBackgroundResource(R.drawable.bg03);
				rl_mobile.setVisibility(View.VISIBLE);
				vf.setDisplayedChild(1);
				mLogicProvider.showVerificationCode();
			}
		});
		button_register = (Button) view
				.findViewById(R.id.register_button_register);
		button_register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reg();
			}
		});
		imm = (InputMethodManager) this.context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		button_verify = (Button) view.findViewById(R.id.register_button_verify);
		button_verify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the soft keyboard opened for the code field before submitting.
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				msgVerify();
			}
		});
		button_back = (Button) view.findViewById(R.id.register_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 返回到登录界面
				RegisterView.this.context.loginAfterRegister(edit_account
						.getText().toString());
			}
		});
		// The provider is a shared instance, and setting this view as its listener sends every
		// register and verification result to the callbacks below.
		mLogicProvider = RegisterLogicProvider.getInstance();
		mLogicProvider.setOnRegisterResultListener(this);
		ll_activate = (LinearLayout) view.findViewById(R.id.register_ll_activate);
		ll_activate.setVisibility(View.GONE);
		button_activate = (Button) view.findViewById(R.id.register_button_activate);
		button_activate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The link opens through an ACTION_VIEW intent only when registerSuccess has
				// matched a mailbox domain.
				if(!"".equals(mailboxLoginUrl)){
					Uri uri = Uri.parse(mailboxLoginUrl);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					RegisterView.this.context.startActivity(it);
				}
			}
		});
	}

	/**
	 * Needs a non-empty SMS code, and both the stored userId and the code must parse as int. Any
	 * exception from parsing or from verificationMobileCode is reported as a wrong code, so a code
	 * like "12a4" never reaches the provider.
	 */
	private void msgVerify() {
		if (TextUtils.isEmpty(edit_msgVerifyCode.getText())) {
			Toast.makeText(context, R.string.pleaseInputVerifyCode, 1000)
					.show();
		} else {
			try {
				mLogicProvider.verificationMobileCode(Integer.parseInt(userId),
						Integer.parseInt(edit_msgVerifyCode.getText().toString()));
			} catch (Exception e) {
				Toast.makeText(context, R.string.verifyCodeIsWrong, 1000).show();
			}
		}
	}

	/**
	 * Checks the fields in a fixed order and toasts only the first failure. The mobile number is
	 * required only while the mobile row is shown, and the password match is tested last, after
	 * every emptiness check.
	 */
	private void reg() {
		if (TextUtils.isEmpty(edit_account.getText())) {
			Toast.makeText(context, R.string.accountIsEmpty, 1000).show();
		} else if (TextUtils.isEmpty(edit_password.getText())) {
			Toast.makeText(context, R.string.passwordIsEmpty, 1000).show();
		} else if (TextUtils.isEmpty(edit_confirm_psw.getText())) {
			Toast.makeText(context, R.string.confirmpswIsEmpty, 1000).show();
		} else if (TextUtils.isEmpty(edit_email.getText())) {
			Toast.makeText(context, R.string.emailIsEmpty, 1000).show();
		} else if (rl_mobile.isShown()
				&& TextUtils.isEmpty(edit_mobile.getText())) {
			Toast.makeText(context, R.string.phoneIsEmpty, 1000).show();
		} else if (TextUtils.isEmpty(edit_verifyCode.getText())) {
			Toast.makeText(context, R.string.verifyCodeIsEmpty, 1000).show();
		} else if (!edit_password.getText().toString().equals(
				edit_confirm_psw.getText().toString())) {
			Toast.makeText(context, R.string.passwordIsEqual, 1000).show();
		} else {
			if (rl_mobile.isShown()) {
				mLogicProvider.setAction("register_by_mobile");
			} else {
				mLogicProvider.setAction("register_by_email");
			}
			mLogicProvider.setEmail(edit_email.getText().toString().trim());
			mLogicProvider.setMethod("POST");
			// The mobile text is sent in both modes; in email mode it may be empty.
			mLogicProvider.setMobile(edit_mobile.getText().toString().trim());
			mLogicProvider.setSource(Const.SOURCE_NAME);
			mLogicProvider.setTimeOut(5);
			mLogicProvider.setUserName(edit_account.getText().toString());
			mLogicProvider.setUserPwd(edit_password.getText().toString());
			mLogicProvider.setVerificationCode(edit_verifyCode.getText()
					.toString());
			mLogicProvider.register();
			// Only email mode keeps the address, for choosing the mailbox link after success.
			if(mLogicProvider.getAction().equals("register_by_email")){
				email = edit_email.getText().toString().trim();
			}
		}
	}

	/**
	 * Shows the spinner in place of the verification image while a new code loads; the fail and
	 * success callbacks swap them back.
	 */
	public void getVericationCodeBegin() {
		imageLoading.setVisibility(View.VISIBLE);
		verifyImage.setVisibility(View.GONE);
	}

	public void getVericationCodeFail(String errorMsg) {
		imageLoading.setVisibility(View.GONE);
		verifyImage.setVisibility(View.VISIBLE);
		Toast.makeText(context, errorMsg, 1000).show();
	}

	public void getVericationCodeSuccess(Bitmap bitmap) {
		imageLoading.setVisibility(View.GONE);
		verifyImage.setVisibility(View.VISIBLE);
		verifyImage.setImageBitmap(bitmap);
	}

	// 获取当前的界面类型
	public int getCurrentChildId() {
		// Index of the displayed flipper child: 1 is the form, 2 is SMS verification and 3 is the
		// success page.
		return vf.getDisplayedChild();
	}

	public void registerBegin() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(res.getString(R.string.onRegistering));
		progressDialog.show();
		// 设置 不能通过 物理 按钮 来关闭 progressDialog
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	public View getView() {
		return view;
	}

	public void registerFail(String errorMsg) {
		progressDialog.dismiss();
		Toast.makeText(context, errorMsg, 1000).show();
	}

	/**
	 * Mobile mode moves on to SMS verification, which needs the userId saved here. Email mode goes
	 * straight to the success page. It shows the activate row only when the stored address
	 * contains one of the listed domain markers, tested in order so that the first match wins.
	 */
	public void registerSuccess(String userId) {
		this.userId = userId;
		progressDialog.dismiss();
		if (rl_mobile.isShown()) {
			vf.setDisplayedChild(2); // 进入短信验证界面
		} else {
			if(mLogicProvider.getAction().equals("register_by_email")){
				if(email.indexOf("@qq.") != -1 ){
					mailboxLoginUrl = "http://mail.qq.com";
					showActivate();					
				}else if(email.indexOf("@126.") != -1 ){
					mailboxLoginUrl = "http://mail.126.com";
					showActivate();
				}else if(email.indexOf("@163.") != -1 ){
					mailboxLoginUrl = "http://mail.163.com";
					showActivate();
				}else if(email.indexOf("@gmail.") != -1 ){
					mailboxLoginUrl = "http://mail.google.com";
					showActivate();
				}else if(email.indexOf("@sina.") != -1 ){
					mailboxLoginUrl = "http://mail.sina.com.cn";
					showActivate();
				}else if(email.indexOf("@yahoo.") != -1 ){
					mailboxLoginUrl = "http://mail.cn.yahoo.com";
					showActivate();
				}else if(email.indexOf("@hotmail.") != -1 || email.indexOf("@live.") != -1){
					mailboxLoginUrl = "http://mail.live.com";
					showActivate();
				}
			}
			vf.setDisplayedChild(3); // 进入成功界面
		}
	}
	private void showActivate(){
		ll_activate.setVisibility(View.VISIBLE);
	}

	public void verificationBegin() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(res.getString(R.string.onVerifying));
		progressDialog.show();
		// 设置 不能通过 物理 按钮 来关闭 progressDialog
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	public void verificationFail(String errorMsg) {
		progressDialog.dismiss();
		Toast.makeText(context, errorMsg, 1000).show();
	}

	/**
	 * A successful SMS check ends on the same success page that email registration reaches
	 * directly.
	 */
	public void verificationSuccess(String msg) {
		progressDialog.dismiss();
		vf.setDisplayedChild(3); // 进入成功界面
	}
}
