/*
 * Shows the stored tracker profiles in a multi-select list and deletes the checked ones. Each
 * resume reloads trackerList from the database and builds a fresh adapter over it. The delete
 * button gathers the checked rows into deleteList and joins their XMPP accounts with commas. When
 * not logged in, the removal is queued as an unsynchronized DEL_FRIEND record and the local rows
 * are deleted at once. When logged in, removeFriend is sent, the local rows are deleted and a
 * progress dialog stays up until the ack listener finishes the activity. onStop closes the
 * database and drops both lists, so they must be reloaded before the list is used again.
 */
package com.pribenex.tracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.SqlObject;
import com.pribenex.tracker.database.sqldata.SynchronizedDataProfile;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SyncDataCommandKey;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.util.Utility;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;

public class UserAccountDelete extends GDActivity {
  /**
   * Extra key that carries a failed remote ack's name back to the caller, alongside RESULT_OK.
   */
  public static final String KEY_ERROR_EXCEPTION = "KEY_ERROR_EXCEPTION";

  private ListView accountList;
  private LinearLayout linearDeleteMode;
  private Button buttonDeleteAccount, buttonCancelDelete;
  private Button buttonHelp;

  private AccountSelectAdapter accountSelectAdapter;
  private ArrayList<TrackerProfile> trackerList;
  /**
   * Opened by queryDataBase only while null, and closed and nulled in onStop, so it is reopened
   * after every stop.
   */
  private TrackerDbAdapter trackerDB;
  private SystemIOInterface systemIO;
  /**
   * Rebuilt on each delete click; it holds the profiles found at the checked positions of
   * trackerList.
   */
  private ArrayList<SqlObject> deleteList;

  /**
   * Receives the reply to removeFriend; it is created in setListener, before any delete click can
   * happen.
   */
  private OnSystemIOAckListener removeFriendListener;

  @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarContentView(R.layout.account_list);
    findViews();
    initData();
    setListener();
  }

  @Override
  protected void onRestart() {
    // onStop cleared trackerList and the database handle, so they are loaded again here; onResume
    // then queries once more.
    queryDataBase();
    super.onRestart();
  }

  @Override
protected void onResume() {
    // The list is reloaded before a new adapter is built, so row positions match trackerList,
    // which delSelectedItems indexes by checked position.
    queryDataBase();
    renderListView();
    super.onResume();
  }



  @Override
protected void onStop() {
    if (trackerDB != null) {
      trackerDB.close();
      trackerDB = null;
    }
    if (trackerList != null) {
      trackerList.clear();
      trackerList = null;
    }
    if (deleteList != null) {
      deleteList.clear();
      deleteList = null;
    }
    super.onStop();
  }

  private void queryDataBase() {
    if (trackerDB == null) {
      trackerDB = TrackerDbAdapter.getInstance(this);
      trackerDB.open();
    }
    // Each call replaces the whole list; the cast assumes getAllTrackerList returns an ArrayList.
    trackerList = (ArrayList<TrackerProfile>) trackerDB.getAllTrackerList(null, false);
  }

  private void findViews() {
    accountList = (ListView) findViewById(R.id.accountList);
    linearDeleteMode = (LinearLayout) findViewById(R.id.linearDeleteMode);
    buttonDeleteAccount = (Button) findViewById(R.id.buttonOK);
    buttonCancelDelete = (Button) findViewById(R.id.buttonCancel);
    buttonHelp = (Button) findViewById(R.id.buttonHelp);
  }

  private void initData() {
    systemIO = IOControlLayerImpl.getInstance(this).getSystemIOModule();
    trackerDB = TrackerDbAdapter.getInstance(this);
    addActionBarItem(ActionBarItem.Type.List, R.id.action_bar_list);
    // Multiple choice lets getCheckedItemPositions report every row; rows that can't take focus
    // let a tap toggle the check.
    accountList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    accountList.setItemsCanFocus(false);
    linearDeleteMode.setVisibility(View.VISIBLE);
    buttonHelp.setVisibility(View.GONE);

  }

  private void setListener() {
    buttonDeleteAccount.setOnClickListener(new View.OnClickListener() {

        @Override
      public void onClick(View v) {
        delSelectedItems();
      }
    });
    buttonCancelDelete.setOnClickListener(new View.OnClickListener() {

        @Override
      public void onClick(View v) {
        finish();
      }
    });
    removeFriendListener = new OnSystemIOAckListener() {

        @Override
      public void onRemoteReplyAck(String hashKey, RemoteServicesProtocol.ReplyACK ack, Bundle data) {
        // Acks that arrive after the activity has begun finishing are ignored.
        if (!isFinishing()) {
          switch (ack) {
          case OK:
            dismissProgress();
            finish();
            break;
          default:
            if (!isFinishing()) {
              dismissProgress();
            }
            // A non-OK ack still returns RESULT_OK, with the ack name under KEY_ERROR_EXCEPTION so
            // the caller can tell that the removal failed.
            Intent intent = new Intent();
                intent.putExtra(KEY_ERROR_EXCEPTION, ack.toString());
                setResult(RESULT_OK, intent);
            finish();
          }
        }

      }

    };
  }

  @Override
  public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
    switch (item.getItemId()) {
      case R.id.action_bar_list:
        // The list item closes the screen without deleting anything.
        finish();
        break;

    default:
        break;
      }
      return true;
    }

  private void renderListView() {
    accountSelectAdapter = new AccountSelectAdapter(this);
    accountList.setAdapter(accountSelectAdapter);
  }

  private void delSelectedItems() {
    // The array can hold positions that were checked and later unchecked, with the value false, so
    // each entry's value is tested.
    SparseBooleanArray checkedItems = accountList.getCheckedItemPositions();
    if (checkedItems != null && checkedItems.size() > 0) {
      int checkedItemsCount = checkedItems.size();
      deleteList = new ArrayList<SqlObject>();
      String account = "";
      // Example: rows 0 and 2 checked, with accounts a and b, give deleteList with two profiles
      // and account "a,b".
      for (int i = 0; i < checkedItemsCount; i++) {
        int position = checkedItems.keyAt(i);
        boolean isChecked = checkedItems.valueAt(i);
        if (isChecked) {
          TrackerProfile profile = trackerList.get(position);
          deleteList.add(profile);
          if (account.length() == 0) {
            account = profile.getXmppAccount();
          } else {
            account += "," + profile.getXmppAccount();
          }
        }
      }
      if (deleteList.size() > 0 && account.length() != 0) {
        boolean isLogin = Utility.getPreferenceIsLogin(this);
        if (!isLogin) {
          // not logged in: queue the removal for later synchronization
          SynchronizedDataProfile syncDataProfile =
              (SynchronizedDataProfile) SqlObject.createUserDataObject(SqlObject.SqlType.SQLOBJ_SYNCDATA_PROFILE);
          // The DEL_FRIEND record holds the joined accounts as both its JID and its stream, with
          // the current time in milliseconds as its date.
          syncDataProfile.setSyncDataCommandKey(SyncDataCommandKey.DEL_FRIEND);
          syncDataProfile.setSyncDataTrackerJID(account);
          syncDataProfile.setSyncDataStream(account);
          syncDataProfile.setSyncDataDate(System.currentTimeMillis());
          // The pending removal is stored before the local profiles are deleted, and the screen
          // closes without waiting for any remote reply.
          trackerDB.addUnSynchronizedWorking(syncDataProfile);
          trackerDB.deleteMutipleTrackerProfile(deleteList);
          finish();
          return;
        }
        if (deleteList.size() > 0) {
          // The request is sent first, the local rows are deleted without waiting for the reply,
          // and the progress dialog stays until removeFriendListener dismisses it.
          systemIO.removeFriend(account, removeFriendListener);
          trackerDB.deleteMutipleTrackerProfile(deleteList);
          showProgressDialog(R.string.progress_message_deleteTracker, true);
        }
      }
    } else {
      // Shown when no row has ever been checked in this list.
      Toast.makeText(UserAccountDelete.this, "No selection info available",
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reads the activity's trackerList directly, so the list must be loaded before the ListView
   * draws; getCount returns 0 while it is null.
   */
  public class AccountSelectAdapter extends BaseAdapter {
    private int userNameClumn;
    private int userPhoneClumn;
    private int userTypeClumn;
    private int devIDClumn;

    private LayoutInflater mInflater;

    public AccountSelectAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return trackerList != null ? trackerList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      // Returns the position, not the profile; callers index trackerList themselves.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View conView, ViewGroup par) {
      TrackerProfile trackerProfile = trackerList.get(position);
      ViewHolder holder;
      if (conView == null) {
        // Create a new view into the list.
        conView = mInflater.inflate(R.layout.account_item_delete, null);
        // Here we build the child views.
        holder = new ViewHolder();
        holder.textName = (TextView) conView.findViewById(R.id.accountUserName);
        holder.textPhone = (TextView) conView.findViewById(R.id.accountPhoneNumber);
        holder.image = (ImageView) conView.findViewById(R.id.imageUserType);
        // Associate the list data in this view (useful to retrieve the view
        // from the list)
        conView.setTag(holder);
      } else {
        // Reuse an old view. Get the list data associated with this view.
        holder = (ViewHolder) conView.getTag();
      }

      holder.textName.setText(trackerProfile.getUserName());
      holder.textPhone.setText(trackerProfile.getPhoneNumber());
      // The user type is used as an index into accountTypeImageIDs, so it must fall within that
      // array.
      holder.image.setImageResource(GlobalVariable.accountTypeImageIDs[trackerProfile.getUserType()]);
      return conView;
    }

    private class ViewHolder {
      TextView textName, textPhone;
      ImageView image;
    }
  }
}
