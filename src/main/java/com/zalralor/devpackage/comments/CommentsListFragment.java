/*
 * Lists the comment texts of the host screen's item and lets the user post a new one. The view is
 * built first, then the first fetch starts; each fetch reads the guid from the host, which must be
 * a BaseDetailMvpActivity. A fetch fills the adapter, turns the send button back on and reports
 * the count to the host. A successful post clears the input and passes the text to the host,
 * leaving this list unchanged.
 */
package com.zalralor.devpackage.comments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalralor.app_2540.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

/**
 * The comments of the detail screen's item, and a field to post one.
 */
public class CommentsListFragment extends Fragment {

	/**
	 * Holds only each row's K_TEXT, not the rows.
	 */
	private ArrayAdapter<String> adapter;
	private EditText input;
	private View send;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comments, container, false);
		// Created before the first fetch starts, since its answer writes into this adapter.
		adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
		((ListView) view.findViewById(R.id.comments_list)).setAdapter(adapter);
		input = view.findViewById(R.id.comment_input);
		send = view.findViewById(R.id.comment_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment();
			}
		});
		// The first load replaces the list and keeps the send button off until the answer comes.
		getComments(true, true);
		return view;
	}

	private BaseDetailMvpActivity<?, ?> getDetailActivity() {
		// Throws ClassCastException if another kind of activity hosts this fragment.
		return (BaseDetailMvpActivity<?, ?>) getActivity();
	}

	/**
	 * refresh replaces the listed comments instead of adding to them; showProgress keeps the post
	 * button off until they arrive.
	 */
	public void getComments(final boolean refresh, boolean showProgress) {
		send.setEnabled(!showProgress);
		// The guid is read at call time: B/comments/index/<guid>.
		String url = ConfigManager.get().getCommentsUrl("index", getDetailActivity().getGuid());
		DataAccess.newInstance().getFreshData(url, AppSections.COMMENTS, new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object result, String type, Object requestedObject) {
				// Without refresh, rows are appended after the ones already listed, so a repeated
				// fetch lists the same comments twice.
				if (refresh) {
					adapter.clear();
				}
				for (DataRow row : ((AbstractDataRowModel) result).getData()) {
					adapter.add(row.getValue(R.string.K_TEXT));
				}
				send.setEnabled(true);
				// The answer may come after the fragment left its activity; the list is still
				// updated, but the host is called only while attached.
				if (getActivity() != null) {
					getDetailActivity().updateCommentsCount(adapter.getCount());
				}
			}
		}, null);
	}

	private void postComment() {
		// Trimmed first, so input of spaces only counts as empty and nothing is sent.
		final String text = input.getText().toString().trim();
		if (Utils.isEmpty(text)) {
			return;
		}
		String url = ConfigManager.get().getCommentsUrl("post", getDetailActivity().getGuid());
		// The text is the raw POST body; the answer's rows are not used.
		DataAccess.newInstance().postData(url, text, AppSections.COMMENTS, new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object result, String type, Object requestedObject) {
				// Cleared only on success, so text that failed to post stays in the field.
				input.setText("");
				if (getActivity() != null) {
					getDetailActivity().onCommentPostedSuccessfully(text);
				}
			}
		}, null);
	}

	public void showKeyboard() {
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus comes first because showSoftInput acts on the focused view; SHOW_IMPLICIT asks for
		// the keyboard without forcing it.
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}
}
