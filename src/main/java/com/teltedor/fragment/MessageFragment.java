/*
 * Conversation list that reloads from the server on every onResume and replaces the adapter's
 * contents, and opens a screen chosen by the type of the tapped row. Hosts that implement ShowNews
 * are told to show a new-message hint when a push broadcast arrives while the page is hidden, and
 * to hide it when the page becomes visible.
 */
package com.teltedor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.teltedor.activity.CarServiceActivity;
import com.teltedor.activity.PincheHelperActivity;
import com.teltedor.activity.R;
import com.teltedor.adapter.MessagerListAdapter;
import com.teltedor.entity.JsonResult;
import com.teltedor.entity.Message;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Interfaces;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;

import java.util.ArrayList;

/**
 * 消息：会话列表(精彩活动、拼车小助手、群聊、私聊)
 */
public class MessageFragment extends BaseFragment implements Interfaces.ComponentCommunication {

	/**
	 * 通知宿主显示/隐藏消息提示
	 */
	public interface ShowNews {
		void sendIsShowNews(boolean isShow);
	}

	@ViewInject(id = R.id.message_fragment_listview)
	private ListView mListView;

	@ViewInject(id = R.id.message_fragment_empty)
	private TextView mEmptyView;

	private View mRootView;

	/**
	 * The adapter receives this same list, so showMessages changes it in place and then notifies
	 * instead of swapping the reference.
	 */
	private ArrayList<Message> mMessages = new ArrayList<Message>();

	private MessagerListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.message_fragment, container, false);
		// Injection has to run before mListView is used below, because the annotated fields stay
		// null until then.
		ViewInjectUtil.inject(this, mRootView);
		mAdapter = new MessagerListAdapter(getActivity(), mMessages);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mMessages directly, which matches the adapter because both
				// share one list.
				openMessage(mMessages.get(position));
			}
		});
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadMessages();
	}

	/**
	 * 切到消息页时消息已被看到，隐藏提示
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before the fragment is attached, when getActivity() is null;
		// instanceof then gives false and nothing is sent.
		if (isVisibleToUser && getActivity() instanceof ShowNews) {
			((ShowNews) getActivity()).sendIsShowNews(false);
		}
	}

	private void openMessage(Message message) {
		String type = message.getType();
		if ("HELPER".equals(type)) {
			util.go2Activity(getActivity(), PincheHelperActivity.class);
		} else if ("ACTIVITY".equals(type)) {
			Bundle bundle = new Bundle();
			bundle.putString("JCHD OR QCFW", "JCHD");
			bundle.putString("url", message.getUrl());
			util.go2ActivityWithBundle(getActivity(), CarServiceActivity.class, bundle);
		} else if ("GROUP".equals(type)) {
			// 群聊以司机id区分
			util.go2Chat(getActivity(), -1, -1, message.getTitle(), message.getUserId(), false);
		} else if ("PRIVATE".equals(type)) {
			// PRIVATE puts the user id in the first argument with true, GROUP puts it in the fifth
			// with false, and -1 fills the slots not used.
			util.go2Chat(getActivity(), message.getUserId(), -1, message.getTitle(), -1, true);
		}
	}

	private void loadMessages() {
		// When the user is logged out, the list is cleared and the empty view shown without making
		// a request.
		if (!util.isUserLoging(getActivity())) {
			showMessages(null);
			return;
		}
		TypeToken<JsonResult<ArrayList<Message>>> token = new TypeToken<JsonResult<ArrayList<Message>>>() {};
		RequestCallback<ArrayList<Message>> callback = new RequestCallback<ArrayList<Message>>(getActivity(), token) {
			@Override
			public void onSuccess(ArrayList<Message> t, JsonResult<ArrayList<Message>> result) {
				showMessages(t);
			}
		};
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<ArrayList<Message>>("http://203.0.113.10:8080/logged/pushMsg/getMessageList.do", callback);
	}

	private void showMessages(ArrayList<Message> messages) {
		mMessages.clear();
		if (messages != null) {
			mMessages.addAll(messages);
		}
		mAdapter.notifyDataSetChanged();
		// The empty view appears for a null or empty result as well as on logout.
		mEmptyView.setVisibility(mMessages.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void doWithReceiveAction(String action, Intent intent) {
		if ("pcb.com.broadcast.recived".equals(action)) {
			// 消息页正显示时消息已被看到，不提示
			if (getActivity() instanceof ShowNews && !getUserVisibleHint()) {
				((ShowNews) getActivity()).sendIsShowNews(true);
			}
			// mAdapter stays null until onCreateView runs, and loadMessages ends in showMessages,
			// which would throw when it calls a null adapter.
			if (mAdapter != null) {
				loadMessages();
			}
		}
	}
}
