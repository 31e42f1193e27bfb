/*
 * Voucher-code variant of the shared authentication screen. It relies on AuthActivity for binding,
 * theme, fields, auth and analytics, and overrides its hooks for field colours, font, auth config
 * and theme name. onCreate restyles every label and button with voucher-specific theme values and
 * prefills the code field from saved state or the launch intent. A submission goes to auth's
 * voucher request and records success or failure in analytics. The screen closes once auth reports
 * authorisation by voucher.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashMap;

public class RedeemVoucherActivity extends AuthActivity {
	public static final String PARAM_CODE = "RedeemVoucherActivity.PARAM_CODE";

	private EditText voucherField = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The status bar and the root view both use the voucher background colour, so the two
		// appear as one surface.
		ThemeUtils.themeStatusBar(getWindow(), theme.getVoucher_code_background_colour());
		binding.getRoot().setBackgroundColor(theme.getVoucher_code_background_colour());

		// Voucher code UI initialised independent of fields
		binding.authLogo.setImageDrawable(theme.getVoucher_code_logo());
		binding.authTitle.setText(StringUtils.getLocalisableString(R.string.voucher_code_title));
		binding.authTitle.setTextColor(theme.getVoucher_code_prompt_label_text_colour());
		binding.authTitle.setTypeface(theme.getVoucher_code_prompt_label_font());
		binding.authSubtitle.setText(StringUtils.getLocalisableString(R.string.voucher_code_subtitle));
		binding.authSubtitle.setTextColor(theme.getVoucher_code_subtitle_label_text_colour());
		binding.authSubtitle.setTypeface(theme.getVoucher_code_subtitle_label_font());
		binding.authMessage.setTextColor(theme.getVoucher_code_server_message_label_text_colour());
		binding.authMessage.setTypeface(theme.getVoucher_code_server_message_label_font());
		binding.authSubmit.setText(StringUtils.getLocalisableString(R.string.voucher_code_submit));
		binding.authSubmit.setTextColor(theme.getVoucher_code_submit_button_text_colour());
		binding.authSubmit.setBackgroundColor(theme.getVoucher_code_submit_button_background_colour());
		binding.authSubmit.setTypeface(theme.getVoucher_code_submit_button_font());
		// The submit button gets the colour both as a plain background and as a tint list, while
		// the cancel button below gets only the tint list.
		binding.authSubmit.setBackgroundTintList(ColorStateList.valueOf(theme.getVoucher_code_submit_button_background_colour()));
		binding.authForgotten.setText(StringUtils.getLocalisableString(R.string.voucher_code_forgotten_password_link));
		binding.authForgotten.setTextColor(theme.getVoucher_code_forgotten_password_button_text_colour());
		binding.authForgotten.setTypeface(theme.getVoucher_code_forgotten_password_button_font());
		binding.authHelpheading.setText(StringUtils.getLocalisableString(R.string.voucher_code_help_heading));
		binding.authHelpheading.setTextColor(theme.getVoucher_code_need_help_heading_text_colour());
		binding.authHelpheading.setTypeface(theme.getVoucher_code_need_help_heading_font());
		binding.authNeedhelp.setText(StringUtils.getLocalisableString(R.string.voucher_code_help_link));
		binding.authNeedhelp.setTextColor(theme.getVoucher_code_need_help_button_text_colour());
		binding.authNeedhelp.setTypeface(theme.getVoucher_code_need_help_button_font());
		binding.authCancel.setText(StringUtils.getLocalisableString(R.string.voucher_code_cancel));
		binding.authCancel.setTextColor(theme.getVoucher_code_cancel_button_text_colour());
		binding.authCancel.setBackgroundTintList(ColorStateList.valueOf(theme.getVoucher_code_cancel_button_background_colour()));
		binding.authCancel.setTypeface(theme.getVoucher_code_cancel_button_font());

		// Set voucher code field property
		voucherField = fields.get(0);

		// Resume from instance state
		Bundle savedState = savedInstanceState;
		// On first creation the code comes from the launch intent's PARAM_CODE extra; after
		// recreation it is read from savedInstanceState under the same key.
		if (savedInstanceState == null) {
			savedState = getIntent().getExtras();
		}

		String voucher = null;
		if (savedState != null) {
			voucher = savedState.getString(PARAM_CODE);
		}
		// If neither source holds a code, voucher is null and the field is left showing empty
		// text.
		voucherField.setText(voucher);
	}

	@Override
	protected int getFieldTextColour() {
		return theme.getVoucher_code_field_text_colour();
	}

	@Override
	protected int getFieldBackgroundColour() {
		return theme.getVoucher_code_field_background_colour();
	}

	@Override
	protected Typeface getFieldFont() {
		return theme.getVoucher_code_field_font();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen name is reported every time the activity comes back to the foreground, not
		// only when it is created.
		analytics.setScreen(this, "/Account/VoucherCode", null, null);
	}

	@Override
	protected void onSubmit(HashMap<String, String> params) {
		// The code is read before the asynchronous request, so the analytics events carry the
		// value at submit time even if the field is edited while waiting.
		String voucherCode = voucherField.getText().toString();
		// The callback only records analytics; closing the screen is left to onAuthChanged.
		auth.submitVoucherCodeRequest(params, success -> {
			if (success) {
				analytics.trackVoucherRedemptionSuccess(voucherCode);
			}
			else {
				analytics.trackVoucherRedemptionFail(voucherCode);
			}
		});
	}

	@Override
	protected BoltConfig.PugpigAuthConfig getAuthConfig() {
		return auth.getPugpigVoucherAuthConfig();
	}

	@Override
	protected void onAuthChanged() {
		// Only authorisation that came from a voucher finishes the screen; any other auth change
		// leaves it open.
		if (auth.isAuthorisedByVoucher()) {
			finish();
		}
	}

	@Override
	protected String getThemeName() {
		return "voucher_code";
	}
}
