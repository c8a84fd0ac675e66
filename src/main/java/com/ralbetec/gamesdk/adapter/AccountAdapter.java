/*
 * Lists the stored account sessions, one row per session with its username and a delete button,
 * and drives account removal over the network. A tap on delete asks for confirmation, then calls
 * nwHelper.removeAccount with listeners built by removeSuccess and removeError. One progress
 * dialog serves every request: it is shown before each call and dismissed at the start of each
 * listener. When the server answers with error_code 2, a second dialog lets the user retry the
 * removal or first send updated user info, whose success handler then repeats the removal.
 */
package com.ralbetec.gamesdk.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.callback.OnClickCallback;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAdapter extends ArrayAdapter<RalbetecSession> {
	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * Progress dialog shared by all requests; the inner listeners reach it as
	 * AccountAdapter.this.dialog wherever a parameter named dialog shadows it.
	 */
	private ProgressDialog dialog;
	private RalbetecNetworkHelper nwHelper;
	private String lang;
	/**
	 * Opened for lang and handed to Util.getTextString when the confirmation text is built.
	 */
	private RalbetecDatabaseHelper db;

	public AccountAdapter(Context context, int textViewResourceId,
			List<RalbetecSession> objects, RalbetecNetworkHelper nwHelper,
			String language) {
		super(context, textViewResourceId, objects);
		this.nwHelper = nwHelper;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.com_ralbetec_loading));

		this.lang = language;
		this.db = new RalbetecDatabaseHelper(context, lang);
	}

	private static class ViewHolder {
		RalbetecTextView name;
		Button btnDelete;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.com_ralbetec_list_account_item,
					null);
			holder = new ViewHolder();
			holder.name = (RalbetecTextView) rowView
					.findViewById(R.id.com_ralbetec_text_account);
			holder.btnDelete = (Button) rowView
					.findViewById(R.id.com_ralbetec_btn_delete_account);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		final RalbetecSession user = getItem(position);
		holder.name.setText(user.username);

		// The listener is set again on every bind because it captures this position's session;
		// otherwise a recycled row would delete the account it showed before.
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The count is read at click time, so it reflects removals made since the row was
				// drawn: with two accounts, after one is removed the other row's button only shows
				// the toast.
				int account = getCount();
				if (account == 1) {
					Toast.makeText(context,
							R.string.com_ralbetec_cannot_remove_remain_account,
							Toast.LENGTH_SHORT).show();
				} else {
					AlertDialogManager
							.showButtonsDialog(
									context,
									Util.getTextString(
											context,
											lang,
											R.string.com_ralbetec_confirm_remove_account,
											db),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case DialogInterface.BUTTON_NEGATIVE:
												dialog.dismiss();
												break;

											case DialogInterface.BUTTON_POSITIVE:
												AccountAdapter.this.dialog
														.show();
												// The first attempt passes 0 and a null
												// confirmDialog, since no follow-up dialog exists
												// yet for the success listener to close.
												nwHelper.removeAccount(
														user.accessToken,
														0,
														removeSuccess(user,
																null),
														removeError());
												break;

											default:
												break;
											}
										}
									});
				}
			}
		});

		return rowView;
	}

	/**
	 * Builds the handler for a removal response; confirmDialog is the dialog that led to this
	 * request, or null on the first attempt.
	 */
	private Response.Listener<JSONObject> removeSuccess(final RalbetecSession user,
			final Dialog confirmDialog) {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.err.println(response.toString());
				// Dismissed before parsing, so the spinner closes even when status or error_code
				// is missing and getBoolean or getInt throws.
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errCode = response.getInt("error_code");
					// Success needs both a true status and error_code 0; the session is then
					// dropped from the adapter's list and the list is redrawn.
					if (status && errCode == 0) {
						Toast.makeText(
								context,
								R.string.com_ralbetec_remove_success,
								Toast.LENGTH_SHORT).show();
						// ArrayAdapter.remove finds the session through List.remove(Object), so
						// the match depends on RalbetecSession equality.
						remove(user);
						notifyDataSetChanged();
					} else if (errCode == 2) {
						AlertDialogManager.showUpdateInfoBeforeRemove(context,
								new OnClickCallback() {

									@Override
									public void onRemoveClick(Dialog dialog) {
										AccountAdapter.this.dialog.show();
										nwHelper.removeAccount(user
												.accessToken, 1,
												removeSuccess(user, dialog),
												removeError());
									}

									@Override
									public void onUpdateAndRemoveClick(
											String json, Dialog dialog) {
										AccountAdapter.this.dialog.show();
										nwHelper.updateUserInfo(
												user.accessToken, json,
												updateSuccess(dialog, user),
												updateError());
									}
								}, lang);
					} else {
						Toast.makeText(context, response.getString("message"),
								Toast.LENGTH_SHORT).show();
					}

					// Runs for all three outcomes, but is skipped when parsing throws first.
					if (confirmDialog != null) {
						confirmDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		return listener;
	}

	/**
	 * Only closes the spinner and logs; the list stays as it was.
	 */
	private Response.ErrorListener removeError() {
		Response.ErrorListener listener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				error.printStackTrace();
			}
		};

		return listener;
	}

	/**
	 * Builds the handler for the user info update; dialog is the update dialog and session is the
	 * account to remove afterwards.
	 */
	private Response.Listener<JSONObject> updateSuccess(final Dialog dialog,
			final RalbetecSession session) {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.err.println(response.toString());
				AccountAdapter.this.dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					// On a true status the removal is sent again with 0, passing the update dialog
					// so removeSuccess can close it; the server message is shown whether or not
					// status is true.
					if (status) {
						nwHelper.removeAccount(session.accessToken, 0,
								removeSuccess(session, dialog), removeError());
						dialog.dismiss();
					}
					String message = response.getString("message");
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		return listener;
	}

	/**
	 * Like removeError, this only closes the spinner and logs.
	 */
	private Response.ErrorListener updateError() {
		Response.ErrorListener listener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				error.printStackTrace();
			}
		};
		return listener;
	}
}
