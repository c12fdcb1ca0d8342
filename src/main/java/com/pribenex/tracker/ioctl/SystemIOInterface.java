/*
 * Declares the operations a caller uses to drive the tracker's gateways. They cover connecting and
 * disconnecting gateways, logging in, and managing accounts, white-list entries and friends. They
 * also cover querying product information, recording payments, and controlling packet filtering,
 * foreground mode and shutdown. Every operation except onDestroy takes an OnSystemIOAckListener
 * and returns a ReplyACK. The packet-filter, foreground and destroy operations have no counterpart
 * among the SystemCommandKey constants.
 */
package com.pribenex.tracker.ioctl;

import com.pribenex.tracker.database.sqldata.PackageFilterProfile;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.GatewayType;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.Locale;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;

import java.util.ArrayList;

public interface SystemIOInterface {

  /**
   * The gatewayType picks a single gateway, unlike connectAllGateway, which takes no type.
   */
  public ReplyACK connectGateway(GatewayType gatewayType, OnSystemIOAckListener listener);

  public ReplyACK disconnectGateway(GatewayType gatewayType, OnSystemIOAckListener listener);

  public ReplyACK connectAllGateway(OnSystemIOAckListener listener);

  public ReplyACK disconnectAllGateway(OnSystemIOAckListener listener);

  /**
   * The three loginGateway overloads differ in credentials: this one takes an account and
   * password, the next an account with a policy id, device id and iccid, and the last the account
   * alone.
   */
  public ReplyACK loginGateway(String account, String password, GatewayType gatewayType, OnSystemIOAckListener listener);

  public ReplyACK loginGateway(String account, int policyId, String deviceId, String iccid, GatewayType gatewayType, OnSystemIOAckListener listener);

  public ReplyACK loginGateway(String account, GatewayType gatewayType, OnSystemIOAckListener listener);

  public ReplyACK smsVerify(String to, String code, OnSystemIOAckListener listener);

  public ReplyACK isAccountRegistered(String account, OnSystemIOAckListener listener);

  public ReplyACK createAccount(String account, String password, String rescue, String nickname, String countryCode, OnSystemIOAckListener listener);

  public ReplyACK deleteAccount(String account, String rescue, OnSystemIOAckListener listener);

  /**
   * Asks for the admin password rather than the current password to set a new one, while
   * changeAdminPassword replaces the admin password itself without asking for the old value.
   */
  public ReplyACK changePassword(String account, String adminPassword, String newPassword, OnSystemIOAckListener listener);

  public ReplyACK changeAdminPassword(String account, String newAdminPassword, OnSystemIOAckListener listener);

  public ReplyACK getAccountInfo(OnSystemIOAckListener listener);

  public ReplyACK getTrackerInfo(String cardNumber, OnSystemIOAckListener listener);

  public ReplyACK getWhiteList(OnSystemIOAckListener listener);

  public ReplyACK addFriendIntoWhiteList(String account, String nickname, OnSystemIOAckListener listener);

  public ReplyACK modifyNicknameFromWhiteList(String account, String nickname, OnSystemIOAckListener listener);

  public ReplyACK removeFriendFromWhiteList(String account, OnSystemIOAckListener listener);

  public ReplyACK getFriendInfoList(OnSystemIOAckListener listener);

  public ReplyACK addFriend(String account, String nickname, OnSystemIOAckListener listener);

  public ReplyACK removeFriend(String account, OnSystemIOAckListener listener);

  public ReplyACK modifyFriendNickname(String account, String nickname, OnSystemIOAckListener listener);

  public ReplyACK getFirendInfo(String account, OnSystemIOAckListener listener);

  public ReplyACK broadcastFriendInfoState(OnSystemIOAckListener listener);

  public ReplyACK getProductInfoList(Locale locale, OnSystemIOAckListener listener);

  public ReplyACK getProductInfo(String ppcn, OnSystemIOAckListener listener);

  /**
   * Unlike the prepaid-card variant below, a PayPal record carries its transaction id, amount and
   * datetime directly, with amount and datetime as long values.
   */
  public ReplyACK addTransactionRecordByPayPal(String transactionId, long transactionAmount, long transactionDatetime, OnSystemIOAckListener listener);

  public ReplyACK addTransactionRecordByPrepaidCard(String ppcn, OnSystemIOAckListener listener);

  /**
   * Enable gateway packet filter.
   */
  public ReplyACK enableGatewayPackFilter(OnSystemIOAckListener listener);

  /**
   * Disable gateway packet filter.
   */
  public ReplyACK disableGatewayPackFilter(OnSystemIOAckListener listener);

  /**
   * Takes the whole list of PackageFilterProfile entries in one call rather than one filter at a
   * time.
   */
  public ReplyACK updatePackageFilter(ArrayList<PackageFilterProfile> filters, OnSystemIOAckListener listener);

  /**
   * Change the service running state to or from foreground mode.
   */
  public ReplyACK setForegroundServices(boolean foreground, OnSystemIOAckListener listener);

  public ReplyACK sendDestory(OnSystemIOAckListener listener);

  /**
   * The only member that takes no listener and returns nothing, so it yields no ReplyACK to check.
   */
  void onDestroy();

}
