/*
 * Shows the hosting detail screen's comments as a plain list of strings and posts new ones through
 * the comments endpoint. getComments runs once the views exist: it replaces the list with the
 * server's texts and passes the server's count to the activity. postComment sends the input's text
 * and leaves refreshing to the activity's onCommentPostedSuccessfully. The host must be a
 * BaseDetailMvpActivity, since both paths cast getActivity() to it; any other host throws
 * ClassCastException.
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalralor.app_518.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.helpers.JsonRequest;

/**
 * The comments tab of a detail screen: the item's comments from the backend and an input to
 * post one. The item is the screen's guid; the count goes to the screen's comment button.
 */
public class CommentsListFragment extends Fragment {
	private ArrayAdapter<String> adapter;
	private ListView list;
	private EditText input;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_comments, container, false);
		list = v.findViewById(R.id.comments_list);
		input = v.findViewById(R.id.comment_input);
		// Holds only comment texts; the loading line is just another entry until a result clears
		// it.
		adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		v.findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				postComment();
			}
		});
		getComments(false, true);
		return v;
	}

	private BaseDetailMvpActivity<?, ?> getDetailActivity() {
		return (BaseDetailMvpActivity<?, ?>) getActivity();
	}

	/**
	 * Loads the comments into the list. scrollToLast then shows the newest one; showLoading
	 * shows "Loading…" in an empty list until they arrive.
	 */
	public void getComments(final boolean scrollToLast, boolean showLoading) {
		if (showLoading && adapter.isEmpty()) {
			adapter.add(getString(R.string.loading));
		}
		// Captured before the request, so the callback updates the activity that started it.
		final BaseDetailMvpActivity<?, ?> activity = getDetailActivity();
		JsonRequest.get(ConfigManager.get().getCommentsUrl("list", activity.getGuid(), null), new JsonRequest.Callback() {
			@Override
			public void onResult(JsonObject json) {
				// Clearing first also removes the loading placeholder, so it never sits beside
				// real comments.
				adapter.clear();
				for (JsonElement c : json.getAsJsonArray("data")) {
					adapter.add(c.getAsJsonObject().get("text").getAsString());
				}
				if (scrollToLast) {
					// Selects the last index, count - 1, so with five comments the list jumps to
					// row 4.
					list.setSelection(adapter.getCount() - 1);
				}
				activity.updateCommentsCount(json.get("count").getAsInt());
			}
		});
	}

	public void showKeyboard() {
		// Focus comes first because the input method opens only for the focused view.
		input.requestFocus();
		((InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	private void postComment() {
		final BaseDetailMvpActivity<?, ?> activity = getDetailActivity();
		// The text goes as a query value. An empty input leaves the text pair out, as
		// ConfigManager.query drops empty values.
		JsonRequest.get(ConfigManager.get().getCommentsUrl("post", activity.getGuid(), input.getText().toString()), new JsonRequest.Callback() {
			@Override
			public void onResult(JsonObject json) {
				// The input is cleared in the callback, only after the server has answered.
				input.setText("");
				activity.onCommentPostedSuccessfully(activity.getGuid());
			}
		});
	}
}
