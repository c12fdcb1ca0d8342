/*
 * Names each gateway-management command the tracker can issue and gives it a numeric three-level
 * address: a service layer, a gateway-management target, and a gateway object that names the
 * operation. Every constant takes all three levels from the ordinal() of constants in
 * RemoteServicesProtocol's nested enums. Those numbers therefore follow declaration order there,
 * and reordering those enums changes every address built here. getHashKey folds the three numbers
 * into a single string key.
 */
package com.pribenex.tracker.ioctl;

import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;

/**
 * All constants share the SENDTO_GATEWAY_MANAGEMENT service layer and differ only in target and
 * operation, so a new command needs a target-and-object pair not already used to get its own
 * address.
 */
public enum SystemCommandKey {

  /**
   * The SENDTO_ALL target addresses every gateway at once; the XMPP and SMS pairs below reuse the
   * same CONNECT_GATEWAY and DISCONNECT_GATEWAY operations with a single gateway as target.
   */
  CONNECT_ALL_GATEWAY
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_ALL.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.CONNECT_GATEWAY.ordinal()),
  DISCONNECT_ALL_GATEWAY
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_ALL.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.DISCONNECT_GATEWAY.ordinal()),
  CONNECT_XMPP_GATEWAY
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.CONNECT_GATEWAY.ordinal()),
  DISCONNECT_XMPP_GATEWAY
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.DISCONNECT_GATEWAY.ordinal()),
  CONNECT_SMS_GATEWAY
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_SMS.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.CONNECT_GATEWAY.ordinal()),
  DISCONNECT_SMS_GATEWAY
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_SMS.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.DISCONNECT_GATEWAY.ordinal()),

  /**
   * From here on, the account, white-list, friend, product and transaction commands target the
   * XMPP gateway; SMS_VERIFY is the only one routed to the SMS gateway.
   */
  LOGIN_GATEWAY
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.LOGIN_GATEWAY.ordinal()),
  SMS_VERIFY
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_SMS.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.SMS_VERIFY.ordinal()),
  CHECK_ACCOUNT
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.CHECK_ACCOUNT.ordinal()),
  CREATE_ACCOUNT
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.CREATE_ACCOUNT.ordinal()),
  DELETE_ACCOUNT
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.DELETE_ACCOUNT.ordinal()),
  CHANGE_PASSWORD
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.CHANGE_PASSWORD.ordinal()),
  CHANGE_ADMIN_PASSWORD
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.CHANGE_ADMIN_PASSWORD.ordinal()),
  GET_ACCOUNT_INFO
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.GET_ACCOUNT_INFO.ordinal()),
  GET_TRACKER_INFO
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.GET_TRACKER_INFO.ordinal()),
  GET_WHITE_LIST
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.GET_WHITE_LIST.ordinal()),
  ADD_WHITE_LIST_ACCOUNT
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.ADD_WHITE_LIST_ACCOUNT.ordinal()),
  DEL_WHITE_LIST_ACCOUNT
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.DEL_WHITE_LIST_ACCOUNT.ordinal()),
  UPDATE_WHITE_LIST_ITEM_NICKNAME
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.UPDATE_WHITE_LIST_ITEM_NICKNAME.ordinal()),
  ADD_FRIEND
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.ADD_FRIEND.ordinal()),
  DEL_FRIEND
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.DEL_FRIEND.ordinal()),
  MODIFY_FRIEND_NICKNAME
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.MODIFY_FRIEND_NICKNAME.ordinal()),
  GET_TRACKER_FRIEND
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.GET_TRACKER_FRIEND.ordinal()),
  GET_TRACKER_FRIEND_LIST
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.GET_TRACKER_FRIEND_LIST.ordinal()),
  BROADCAST_TRACKER_PRESENCE_LIST
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.BROADCAST_TRACKER_PRESENCE_LIST.ordinal()),
  GET_PRODUCT_INFO_LIST
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.GET_PRODUCT_INFO_LIST.ordinal()),
  GET_PRODUCT_INFO_WITH_PREPAID_CARD_NUMBER
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.GET_PRODUCT_INFO_WITH_PREPAID_CARD_NUMBER.ordinal()),
  /**
   * The two transaction commands share service layer and target and differ only in the object
   * level, so their hash keys differ only in the trailing digits.
   */
  ADD_TRANSACTION_RECORD_BY_PAYPAL
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.ADD_TRANSACTION_RECORD_BY_PAYPAL.ordinal()),
  ADD_TRANSACTION_RECORD_BY_PREPAID_CARD
      (RemoteServicesProtocol.WhatServicesLayer.SENDTO_GATEWAY_MANAGEMENT.ordinal(),
          RemoteServicesProtocol.WhatGatewayManagementLayer.SENDTO_GATEWAY_XMPP.ordinal(),
          RemoteServicesProtocol.WhatGatewayObjectLayer.ADD_TRANSACTION_RECORD_BY_PREPAID_CARD.ordinal())
  ;

  /**
   * Ordinal of a WhatServicesLayer constant; it is set only by the constructor and has no setter
   * here, so each constant keeps the address it was built with.
   */
  private int serviceLayer;
  /**
   * Ordinal of a WhatGatewayManagementLayer constant, or -1 when built through the one-argument
   * constructor.
   */
  private int gatewayLayer;
  /**
   * Ordinal of a WhatGatewayObjectLayer constant, or -1 when built through the one- or
   * two-argument constructor.
   */
  private int gatewayObject;

  /**
   * Stores the three levels as given with no range check, so any int, including -1, is accepted.
   */
  SystemCommandKey(int serviceLayer, int gatewayLayer, int gatewayObject) {
    this.serviceLayer = serviceLayer;
    this.gatewayLayer = gatewayLayer;
    this.gatewayObject = gatewayObject;
  }

  /**
   * Builds an address that stops at the gateway level by setting the object level to -1.
   */
  SystemCommandKey(int serviceLayer, int gatewayLayer) {
    this(serviceLayer, gatewayLayer, -1);
  }

  /**
   * Builds a service-only address with both lower levels set to -1; a service level of 2 would
   * give the key "2-1-1".
   */
  SystemCommandKey(int serviceLayer) {
    this(serviceLayer, -1, -1);
  }

  /**
   * Returns the stored ordinal, not the enum constant; getting the constant back means indexing
   * that enum's values() array.
   */
  public int getServiceLayer() {
    return serviceLayer;
  }

  public int getGatewayLayer() {
    return gatewayLayer;
  }

  public int getGatewayObject() {
    return gatewayObject;
  }

  /**
   * Concatenates the three levels as decimal text with no separator: levels 0, 1 and 3 give "013",
   * and a -1 level keeps its minus sign, so (0, -1, -1) gives "0-1-1". Seeding the builder with
   * String.valueOf matters, because new StringBuilder(int) would treat the number as a capacity
   * and leave it out of the text.
   */
  public String getHashKey() {
    return new StringBuilder(String.valueOf(serviceLayer)).append(gatewayLayer).append(gatewayObject).toString();
  }

}
