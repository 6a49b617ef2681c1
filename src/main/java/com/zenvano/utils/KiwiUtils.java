/*
 * Static helpers that show Android alert dialogs on top of the Activity a Unity player currently
 * hosts. getActivity reads that Activity by reflection, and both dialog builders use it as their
 * context. showPrivacyDialog builds a message whose two policy phrases are styled, clickable links
 * that open the given URLs. showDialog builds an optional HTML message with optional buttons.
 * Button presses are reported back through DialogCallback.onEvent with a fixed event string.
 */
package com.zenvano.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.zenvano.max.mediation.library.KiwiMaxAdsManager;

import java.lang.reflect.Field;
import java.util.Locale;

public class KiwiUtils {

    private static DialogCallback mDialogCallback;

    // 현재 Activity 반환
    public static Activity getActivity() {
        Class<?> classtype = null;
        try {
            // The static field currentActivity is read by reflection; get ignores its object
            // argument for a static field, so passing the class works. A missing class or field,
            // or a denied access, yields null.
            classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Field act = classtype.getDeclaredField("currentActivity");
            return (Activity) act.get(classtype);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    // 개인정보처리방침 Dialog 표시
    public static void showPrivacyDialog(final String appName, final String terms, final String privacy, DialogCallback listener) {
        KiwiMaxAdsManager.log("KiwiUtils", "showPrivacyDialog Start");

        final Context context = getActivity();
        // Locale.ENGLISH keeps the formatting the same on every device locale; only appName is
        // substituted into the text.
        String message = String.format(Locale.ENGLISH, "To use %s you must agree to our Terms & Conditions and affirm you have reviewed our Privacy Policy.\n\nPlease press \"Continue\" if you choose to start using our app.", appName);

        int termsStart = message.indexOf("Terms & Conditions");
        // 18 is the length of "Terms & Conditions", so the range covers exactly that phrase;
        // indexOf takes its first occurrence in the formatted text.
        int termsEnd = termsStart + 18;
        int privacyStart = message.indexOf("Privacy Policy");
        // 14 is the length of "Privacy Policy", giving the matching end index for the second link.
        int privacyEnd = privacyStart + 14;

        SpannableString spannableString = new SpannableString(message);
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Each span opens its URL with an ACTION_VIEW intent started from the Activity
                // captured at the top.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(terms));
                context.startActivity(intent);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacy));
                context.startActivity(intent);
            }
        };

        // The click, underline, bold and black-colour spans are each applied to both ranges;
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at a range edge out of the span.
        spannableString.setSpan(termsSpan, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacySpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(spannableString);
        // A press reports "OnPositiveButtonClicked" to the listener passed in, not to the static
        // field.
        builder.setPositiveButton("CONTINUE", (dialog, which) -> listener.onEvent("OnPositiveButtonClicked"));

        // 화면 밖 영역을 터치하거나 back 버튼을 눌러 dialog 가 꺼지지 않도록 설정
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);

        // The message view exists only after show() has inflated the layout, and
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        TextView messageView = dialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        KiwiMaxAdsManager.log("KiwiUtils", "showPrivacyDialog End");
    }

    // Dialog 표시
    public static void showDialog(final String message, final String positive, final DialogCallback positiveListener, final String negative, final DialogCallback negativeListener) {
        // Like the privacy dialog, this one uses the Unity-hosted Activity as its context.
        AlertDialog.Builder builder = new AlertDialog.Builder(KiwiUtils.getActivity());

        // Html.fromHtml lets the caller pass markup, so anchor tags become links that the movement
        // method below makes tappable.
        if (!isNullOrEmpty(message)) {
            builder.setMessage(Html.fromHtml(message));
        }

        // A button is added only when its label is non-empty; the listener may be null, and the
        // dialog is dismissed either way.
        if (!isNullOrEmpty(positive)) {
            builder.setPositiveButton(positive, (dialogInterface, i) -> {
                if (positiveListener != null)
                    positiveListener.onEvent("OnPositiveButtonClicked");
                dialogInterface.dismiss();
            });
        }
        if (!isNullOrEmpty(negative)) {
            builder.setNegativeButton(negative, (dialogInterface, i) -> {
                if (negativeListener != null)
                    negativeListener.onEvent("OnNegativeButtonClicked");
                dialogInterface.dismiss();
            });
        }

        // 버튼과 메시지를 설정한 뒤에 dialog 생성
        AlertDialog dialog = builder.create();
        dialog.show();
        TextView messageView = dialog.findViewById(android.R.id.message);
        // The null check skips the link setup when no message view is found.
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    // null 또는 0 글자인 문자열인지 체크
    public static boolean isNullOrEmpty(String originalStr) {
        // For example, "" gives true, while " " gives false because only the length is checked.
        return (originalStr == null) || (originalStr.length() == 0);
    }

    // Dialog 처리를 위한 Callback Interface
    public interface DialogCallback {
        /**
         * Only this single-argument form is called in this class.
         */
        void onEvent(String msg);

        void onEvent(String msg, String referralCode);
    }
}
