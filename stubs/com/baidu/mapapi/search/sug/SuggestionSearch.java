/*
 * Stand-in for the Baidu map search SDK: suggestions, on the main thread. They are the known places
 * (see Place) whose name holds the keyword, in the city asked for (any city when none is given), with
 * an empty district; none found, or an empty keyword, gets RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Place;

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
			for (Place p : Place.named(option.keyword.trim(), option.city)) {
				SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
				info.key = p.name;
				info.city = p.city;
				info.district = "";
				if (suggestions == null) {
					suggestions = new ArrayList<SuggestionResult.SuggestionInfo>();
				}
				suggestions.add(info);
			}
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
