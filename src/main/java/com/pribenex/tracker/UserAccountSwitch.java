/*
 * Shows a reorderable list of tracker profiles passed in through the launching Intent under
 * KEY_TRACKERLIST. Dropping a dragged row in the TouchInterceptorListView calls swapItem, which
 * exchanges the two profiles and their stored order values and saves both. Rows at or past the
 * account's tracker maximum show a disabled overlay. The adapter is created in onStart and
 * attached in onResume only when the list has items; otherwise the empty-state layout is shown.
 * The switch action item returns RESULT_OK and closes.
 */
package com.pribenex.tracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.widget.TouchInterceptorListView;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;

public class UserAccountSwitch extends GDActivity {
  /**
   * Extra key under which the caller passes the parcelable list of tracker profiles.
   */
  public static String KEY_TRACKERLIST = "KEY_TRACKERLIST";

  private ListView trackerListView;
  private RelativeLayout accountEmpty;
  private AccountAdapter accountAdapter;
  private ArrayList<TrackerProfile> trackerList;
  /**
   * Loaded in initData; its tracker maximum sets both the drag limit and the disabled-row
   * threshold, so initData must run before setListener and before the adapter is built.
   */
  private AccountDataObject accountPrefObject;

  private ActionBarItem actionBarItemSwitchToSwitchMode;

  // help button
  private Button buttonHelp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarContentView(R.layout.account_list);
    findViews();
    initData();
    setListener();
  }

  @Override
  protected void onStart() {
    super.onStart();
    setAdapter();
  }

  @Override
  protected void onResume() {
    super.onResume();
    renderUI();
  }

  @Override
  public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
    switch (item.getItemId()) {
      case R.id.action_bar_help:

        Utility.openHelpDocument(this, getString(R.string.uri_helpdocument_switch));

        break;
      case R.id.action_bar_switch:
        // Returns RESULT_OK with no extras.
        setResult(RESULT_OK);
        finish();
        break;
      default:
        break;
    }
    return true;
  }

  private void findViews() {
    trackerListView = (ListView) findViewById(R.id.accountList);
    accountEmpty = (RelativeLayout) findViewById(R.id.relativeLayoutAccountEmpty);
    buttonHelp = (Button) findViewById(R.id.buttonHelp);
  }

  private void initData() {
    accountPrefObject = (AccountDataObject) Utility.getAccountLoginObject(this);
    Intent intent = getIntent();
    @SuppressWarnings("unchecked")
    ArrayList<? extends Parcelable> tmpArray =
        intent.getParcelableArrayListExtra(UserAccountSwitch.KEY_TRACKERLIST);

    trackerList = new ArrayList<TrackerProfile>();
    // The new empty list is replaced at once by the Intent's list, so trackerList is null when the
    // extra is absent, and renderUI then shows the empty view.
    trackerList = (ArrayList) tmpArray;
    // A custom item with the list icon, added below under the id action_bar_switch.
    actionBarItemSwitchToSwitchMode = getActionBar2().newActionBarItem(NormalActionBarItem.class);
    actionBarItemSwitchToSwitchMode.setDrawable(R.drawable.gd_action_bar_list);
    addActionBarItem(ActionBarItem.Type.Help, R.id.action_bar_help);
    addActionBarItem(actionBarItemSwitchToSwitchMode, R.id.action_bar_switch);

    buttonHelp.setVisibility(View.GONE);
  }

  private void setListener() {
    TouchInterceptorListView.DropListener dropListener =
        new TouchInterceptorListView.DropListener() {

          @Override
          public void drop(int from, int to) {
            // The swap is saved before notifyDataSetChanged, so the redraw shows the new order.
            accountAdapter.swapItem(from, to);
            accountAdapter.notifyDataSetChanged();
          }
        };
    ((TouchInterceptorListView) trackerListView).setDropListener(dropListener);
    ((TouchInterceptorListView) trackerListView).setLimit(accountPrefObject.getTrackerMax());
  }

  private void setAdapter() {
    // Built only once; later onStart calls keep the existing adapter and the limit it captured.
    if (accountAdapter == null) {
      accountAdapter = new AccountAdapter(this);
    }
  }

  private void renderUI() {
    if (trackerList != null && trackerList.size() > 0) {
      accountEmpty.setVisibility(View.GONE);
      // The adapter is attached only here; when the list is empty, only the empty view is made
      // visible.
      trackerListView.setAdapter(accountAdapter);
    } else {
      accountEmpty.setVisibility(View.VISIBLE);
    }
  }

  public class AccountAdapter extends BaseAdapter {
    private int limitTrackerCount = 0;
    private LayoutInflater mInflater;

    public AccountAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
      // The limit is read once, so later changes to the account maximum don't reach this adapter.
      limitTrackerCount = accountPrefObject.getTrackerMax();
    }

    @Override
    public int getCount() {
      return trackerList != null ? trackerList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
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
        conView = mInflater.inflate(R.layout.account_layout, null);
        // Here we build the child views.
        holder = new ViewHolder();
        holder.textName = (TextView) conView.findViewById(R.id.accountUserName);
        holder.textConnectStatus = (TextView) conView.findViewById(R.id.textViewConnectState);
        holder.textPhone = (TextView) conView.findViewById(R.id.accountPhoneNumber);
        holder.imageUserPhoto = (ImageView) conView.findViewById(R.id.imageUserPhoto);
        holder.imageViewStatusConnect =
            (ImageView) conView.findViewById(R.id.imageViewConnectStatus);
        holder.imageBatteryStatus = (ImageView) conView.findViewById(R.id.imageViewBattery);
        holder.disableItemLinearLayout =
            (LinearLayout) conView.findViewById(R.id.disableItemLinearLayout);
        // Associate the list data in this view (useful to retrieve the view
        // from the list)
        conView.setTag(holder);
      } else {
        // Reuse an old view. Get the list data associated with this view.
        holder = (ViewHolder) conView.getTag();
      }

      holder.textName.setText(trackerProfile.getUserName());
      holder.textPhone.setText(trackerProfile.getPhoneNumber());
      // The connection state picks the level of the status icon's level-list drawable.
      holder.imageViewStatusConnect.getDrawable().setLevel(trackerProfile.getStatusConnect());
      if (trackerProfile.isStatusConnect()) {
        holder.textConnectStatus.setText(getString(R.string.text_state_online));
      } else {
        holder.textConnectStatus.setText(getString(R.string.text_state_offline));
      }
      holder.imageUserPhoto.setImageResource(GlobalVariable.accountTypeImageIDs[trackerProfile.getUserType()]);

      // tag the user photo with its list position
      holder.imageUserPhoto.setTag(new Integer(position));
      holder.imageBatteryStatus.setImageResource(R.drawable.ic_switch);
      // items beyond the tracker limit are shown as disabled
      if (trackerList.indexOf(trackerProfile) >= limitTrackerCount) {
        holder.disableItemLinearLayout.setVisibility(View.VISIBLE);
      } else {
        holder.disableItemLinearLayout.setVisibility(View.GONE);
      }

      return conView;
    }
    /**
     * Only the two rows change places; rows between them stay put. Example: from=0 with order 5
     * and to=3 with order 8 leave index 0 holding the old row 3 with order 5 and index 3 holding
     * the old row 0 with order 8, and both are saved.
     */
    public void swapItem(int from, int to) {

      TrackerProfile tempFrom = trackerList.get(from);
      TrackerProfile tempTo = trackerList.get(to);

      long orderInListFrom = tempFrom.getOrderInList();
      long orderInListTo = tempTo.getOrderInList();

      tempFrom.setOrderInList(orderInListTo);
      tempTo.setOrderInList(orderInListFrom);
      trackerList.set(from, tempTo);
      trackerList.set(to, tempFrom);

      tempFrom.saveToDataBase(UserAccountSwitch.this);
      tempTo.saveToDataBase(UserAccountSwitch.this);

    }

    private class ViewHolder {
      TextView textName, textPhone, textConnectStatus;
      ImageView imageUserPhoto, imageBatteryStatus, imageViewStatusConnect;
      LinearLayout disableItemLinearLayout;
    }
  }

}
