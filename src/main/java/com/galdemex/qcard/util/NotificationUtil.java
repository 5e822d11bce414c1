/*
 * Turns a failure into a short toast chosen by the exception's type, or by its code for a
 * QCardException. When the context is an AsyncBaseActivity, it then stops that activity's loading
 * state and passes it the exception so it can show its error view. The two showToast overloads
 * show a message, or fall back to a default string or string resource when the message is empty.
 */
package com.galdemex.qcard.util;

import android.content.Context;
import android.widget.Toast;

import com.galdemex.qcard.AsyncBaseActivity;
import com.galdemex.qcard.R;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.error.QCardException;
import com.galdemex.qcard.error.QCardParseException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpStatus;

public class NotificationUtil {
	/**
	 * SocketTimeoutException and SocketException are both IOException subclasses, so they must be
	 * tested before the IOException branch or their specific messages would never be chosen.
	 */
	public static void ToastReason(Context context, Exception e) {
		if (e == null) {
			Toast.makeText(context, R.string.new_problem, Toast.LENGTH_SHORT).show();
		} else if (e instanceof SocketTimeoutException) {
			Toast.makeText(context, R.string.request_time_out, Toast.LENGTH_SHORT).show();
		} else if (e instanceof SocketException) {
			Toast.makeText(context, R.string.server_no_response, Toast.LENGTH_SHORT).show();
		} else if (e instanceof IOException) {
			Toast.makeText(context, R.string.no_avisible_network, Toast.LENGTH_SHORT).show();
		} else if (e instanceof QCardException) {
			QCardException qe = (QCardException) e;
			switch(qe.getCode()) {
				case HttpStatus.SC_NOT_FOUND:
					Toast.makeText(context, R.string.error_404, Toast.LENGTH_SHORT).show();
					break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					Toast.makeText(context, R.string.error_500, Toast.LENGTH_SHORT).show();
					break;
				// For code 1000, e is cleared, so the activity below is handed null rather than
				// the exception.
				case 1000:
					Toast.makeText(context, R.string.get_data_error, Toast.LENGTH_SHORT).show();
					e = null;
					break;
				default:
					// Any other code shows the exception's own message text.
					Toast.makeText(context, qe.getMessage(), Toast.LENGTH_SHORT).show();
					break;
			}
		} else if (e instanceof QCardParseException) {
			// parse errors show no toast
		} else {
			Toast.makeText(context, R.string.new_problem, Toast.LENGTH_SHORT).show();
		}
		
		// Runs after every branch, including the parse-error branch that shows no toast.
		if (context instanceof AsyncBaseActivity<?>) {
			AsyncBaseActivity<BasicType> activity = (AsyncBaseActivity<BasicType>) context;
			activity.stopLoad();
			activity.showError(e);
		}
	}
	
	/**
	 * Shows msg when StringUtil.isNotEmpty accepts it, otherwise the given default text.
	 */
	public static void showToast(Context context,String msg,String msgDefalut){
		if(StringUtil.isNotEmpty(msg)){
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, msgDefalut, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same as the overload above, but the default comes from a string resource resolved through
	 * the context.
	 */
	public static void showToast(Context context,String msg,int msgDefalutId){
		if(StringUtil.isNotEmpty(msg)){
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, context.getString(msgDefalutId), Toast.LENGTH_SHORT).show();
		}
	}
}
