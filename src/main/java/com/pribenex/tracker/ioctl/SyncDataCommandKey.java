/*
 * Maps each kind of friend or white-list sync record to one SystemIOInterface call and passes the
 * ack listener along. Two-field kinds split the data at the first ":", and single-field kinds pass
 * it whole.
 */
package com.pribenex.tracker.ioctl;

/**
 * 依同步資料種類呼叫對應的 SystemIO 操作<br>
 * 含兩個欄位的資料以 ":" 分隔<br>
 * */
public enum SyncDataCommandKey {
	ADD_FRIEND{
		@Override
		public void startSyncDataWork(SystemIOInterface systemIO, String data,
				OnSystemIOAckListener onSystemIOAckListener) {
			// Data is "account:nickname" split at the first ":" only. "bob:Bo:x" gives nickname
			// "Bo:x"; "bob:" gives an empty nickname.
			String[] dataArray = data.split(":", 2);
			String friendAccount = dataArray[0];
			// Data with no ":" gives a one-element array, so this index throws
			// ArrayIndexOutOfBoundsException.
			String nickName = dataArray[1];
			systemIO.addFriend(friendAccount, nickName,
					onSystemIOAckListener);
		}
	},
	DEL_FRIEND{
		@Override
		public void startSyncDataWork(SystemIOInterface systemIO, String data,
				OnSystemIOAckListener onSystemIOAckListener) {
			// The whole string is the account, so any ":" in it stays part of the value.
			systemIO.removeFriend(data, onSystemIOAckListener);
		}
	},
	ADD_WHITE_LIST_ACCOUNT{
		@Override
		public void startSyncDataWork(SystemIOInterface systemIO, String data,
				OnSystemIOAckListener onSystemIOAckListener) {
			// Same "account:nickname" format and first-colon split as ADD_FRIEND, with the first
			// field used as the jid.
			String[] dataArray = data.split(":", 2);
			String jid = dataArray[0];
			String nickName = dataArray[1];
			systemIO.addFriendIntoWhiteList(jid, nickName,
					onSystemIOAckListener);
		}
	},
	DEL_WHITE_LIST_ACCOUNT{
		@Override
		public void startSyncDataWork(SystemIOInterface systemIO, String data,
				OnSystemIOAckListener onSystemIOAckListener) {
			systemIO.removeFriendFromWhiteList(data,
					onSystemIOAckListener);
		}
	},
	UPDATE_FRIEND_NICKNAME{
		@Override
		public void startSyncDataWork(SystemIOInterface systemIO, String data,
				OnSystemIOAckListener onSystemIOAckListener) {
			String[] dataArray = data.split(":", 2);
			String jid = dataArray[0];
			String nickName = dataArray[1];
			systemIO.modifyFriendNickname(jid, nickName,
					onSystemIOAckListener);
		}
	};
	
	/**
	 * Every constant supplies its own body, so adding a kind means adding a constant here.
	 */
	public abstract void startSyncDataWork(SystemIOInterface systemIO, String data,
			OnSystemIOAckListener onSystemIOAckListener);
}
