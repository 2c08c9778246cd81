/*
 * Stand-in for the Baidu map search SDK: suggestions that answer from the input, on the main thread.
 * The one suggestion is the keyword itself, in the city asked for (an empty city and district when none
 * is given); an empty keyword gets RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetSuggestionResultListener listener;
	private boolean destroyed;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		List<SuggestionResult.SuggestionInfo> suggestions = null;
		if (option.keyword != null && option.keyword.trim().length() > 0) {
			SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
			info.key = option.keyword.trim();
			info.city = option.city != null ? option.city : "";
			info.district = "";
			suggestions = new ArrayList<SuggestionResult.SuggestionInfo>();
			suggestions.add(info);
		}
		final SuggestionResult result = new SuggestionResult(suggestions);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetSuggestionResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}
}
