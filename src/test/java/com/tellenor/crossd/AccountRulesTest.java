/*
 * Checks the pieces the account screens depend on: StringUtil's form checks, MD5Util's output, how
 * ResponseHelper tells failure from success, and a race where the server refuses registration
 * after the code was sent.
 */
package com.tellenor.crossd;

import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.util.MD5Util;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.ValidateCodeActivity;
import com.tellenor.crossd.volley.ResponseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the account screens rest on: form checks, the password hash, success answers, refusals. */
public class AccountRulesTest extends JobTestBase {

    @Test
    public void formChecks() {
        assertTrue(StringUtil.isMobileNO("13800138000"));
        // Failing cases in order: ten digits, twelve digits, a leading 2, and a letter in last
        // place.
        assertFalse(StringUtil.isMobileNO("1380013800"));
        assertFalse(StringUtil.isMobileNO("138001380001"));
        assertFalse(StringUtil.isMobileNO("23800138000"));
        assertFalse(StringUtil.isMobileNO("1380013800a"));
        assertFalse(StringUtil.isNotEmpty(null));
        // Whitespace alone counts as empty because isNotEmpty trims first.
        assertFalse(StringUtil.isNotEmpty(" "));
        assertEquals("138 0013 8000", StringUtil.formatMobile("13800138000"));
    }

    @Test
    public void passwordHashIsLowerCaseHexOfUtf8() {
        // Fixed expected digests; the second input is non-ASCII, so it also fixes the UTF-8
        // encoding.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.MD5("a"));
        assertEquals("a8105204604a0b11e916f3879aae3b0b", MD5Util.MD5("密码"));
    }

    @Test
    public void onlyTheServersErrorShapeFails() {
        assertFalse(ResponseHelper.isSuccess("{\"code\":401,\"message\":\"wrong mobile or password\"}"));
        // A body with is_success false still passes, as does an empty array: only the error shape
        // with code and message counts as failure.
        assertTrue(ResponseHelper.isSuccess("{\"is_success\":false}"));
        assertTrue(ResponseHelper.isSuccess("[]"));
    }

    /** The mobile is registered elsewhere between the code being sent and entered: the server refuses, the screen stays. */
    @Test
    public void serverRefusesATakenMobile() {
        String mobile = newMobile();
        ValidateCodeActivity validate = AccountJobsTest.sendCode(AccountJobsTest.openRegister(), mobile);
        // The number is taken on the server after the code was sent but before it is entered.
        call("POST", "/user/register", "mobile_no", mobile, "password", MD5Util.MD5("other"));
        setText(validate, R.id.validate_code, server.lastSmsCode(mobile));
        click(validate, R.id.action_next);
        // The waiting dialog closing means the server's answer has been handled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Null means the server consumed the code even though it refused the registration.
        assertNull("the code was taken", server.lastSmsCode(mobile));
        assertNull(shadowOf(validate).getNextStartedActivity());
        assertNull(MyApplication.getCurrentUser());
    }
}
