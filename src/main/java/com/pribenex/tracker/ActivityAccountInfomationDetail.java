/*
 * Shows the signed-in account's details and lets the user upgrade the account with a prepaid card
 * or through PayPal. Each time the activity becomes visible it asks the server for fresh account
 * data through systemIO. A successful reply is stored in accountDataObject, saved to preferences
 * and drawn by renderUI. In the card flow, the card button opens the serial-number dialog, and
 * dialogFinished asks which product the card is bound to. It then lists that product with an extra
 * confirm button (prePayButton), which sends the transaction. In the PayPal flow, the product list
 * is fetched for the current locale, PayPalTask supplies a checkout button, and onActivityResult
 * reports the outcome to the server before refreshing the account.
 */
package com.pribenex.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnSystemIOAckListener;
import com.pribenex.tracker.ioctl.SystemIOInterface;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyACK;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyAccountInfo;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.ReplyProductInfo;
import com.pribenex.tracker.preference.prefdata.AccountDataObject;
import com.pribenex.tracker.task.PayPalTask;
import com.pribenex.tracker.task.ResultDelegate;
import com.pribenex.tracker.util.Utility;
import com.pribenex.tracker.view.dialog.DialogSerialNumber;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityAccountInfomationDetail extends DialogManageFrameActivity {
    /** private property */
    private static final int paypalRequest = 0x01;
    /**
     * Obtained from the IOControlLayerImpl singleton in initData; every server call here is
     * asynchronous and answers through an OnSystemIOAckListener.
     */
    private SystemIOInterface systemIO;
    private TrackerDbAdapter trackerDB; // database adapter
    /**
     * Registered under R.id.DIALOG_SERIALNUMBER_ENTER, so showDialog with that id opens it and
     * dialogFinished receives its buttons.
     */
    private DialogSerialNumber dialogPrePayCardInput;// prepay card input dialog

    /** object in activity */
    private AccountDataObject accountDataObject;
    // UI object
    private ScrollView scrollViewAccountInfo;
    private TextView textViewInfoAccountID;
    private TextView textViewInfoCreateTime;
    private TextView textViewInfoLastTimeLogin;
    private TextView textViewInfoAccountLevel;
    private TextView textViewInfoValidityTime;
    private TextView textViewInfoCountTracker;
    private TextView textViewInfoCountTravalPoint;
    private TextView textViewInfoCountTraval;
    private RadioGroup radioGroupPayChoice;
    private Button buttonPayPalUpgrade;
    private Button buttonCardUpgrade;
    private Button buttonOK; // for payment finished and go to next page
    private Button prePayButton;
    private LinearLayout linearLayoutProductListModule;
    private LinearLayout linearLayoutUpgrade;
    // object for store
    private String[] accountLevelDefault;
    /**
     * Indexed directly by the account level, so the level reported by the server must fall inside
     * this array.
     */
    private String[] accountLevelName;
    /**
     * Product Bundles from the server; a product's index here is also the id of its radio button,
     * which is how perparPayment finds the chosen product.
     */
    private ArrayList<Parcelable> productList; // 商品列表
    /**
     * Format string that receives the product name and the price, both as strings, to label each
     * radio button.
     */
    private String paypalProductEntire;
    // object for paypal
    private boolean isPayPalInit;
    /**
     * Checkout button from PayPalTask; removed from the OK button's parent when the PayPal result
     * dialog is dismissed.
     */
    private CheckoutButton launchPaymentButton;
    /**
     * Written by perparPayment just before checkout and sent with the PayPal transaction record in
     * onActivityResult.
     */
    private long currentProductID;

    /** extra */
    public static final String EXTRA_FLAG_FIRSTLOGIN = "extra_flag_firstlogin";

    // object
    private Handler mainHandler = new Handler();
    /**
     * Card number taken from the serial dialog; it is cleared before each new entry and when the
     * server reports no such card, and prePayButton sends it.
     */
    private String prePayCardNumber;

    /**
     * With the first-login extra, this starts TrackerListActivity with CLEAR_TOP and calls
     * finish(). finish() only marks the activity to close, so the setup below still runs.
     * setContentView must come before findViews. findViews must come before initData, which hides
     * buttonPayPalUpgrade. Listeners are attached last because they use fields set up earlier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_FLAG_FIRSTLOGIN, false)) {
            startActivity(new Intent(this, TrackerListActivity.class).putExtra(EXTRA_FLAG_FIRSTLOGIN, true)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
        setContentView(R.layout.tracker_account_infomation);
        findViews();
        initData();
        setSystemServices();
        setLinstener();
    }

    /**
     * Requests account info each time the activity becomes visible again, such as after returning
     * from another screen, so upgrades show up.
     */
    @Override
    protected void onStart() {
        queryDataBase();
        setAdapter();
        getAccountInfo();
        super.onStart();
    }

    /**
     * Draws the cached account data at once; the server reply in getAccountInfo calls renderUI
     * again with fresh values.
     */
    @Override
    protected void onResume() {
        renderUI();
        super.onResume();
    }

    @Override
    protected void onRestart() {
        restoreObject();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        saveData();
        releaseObject();
        super.onStop();
    }

    /**
     * Nothing beyond the default teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * While PayPal is set up, Back opens LoadActivity with CLEAR_TOP and finishes; the default
     * handling below still runs afterwards in both cases.
     */
    @Override
    public void onBackPressed() {
        if (isPayPalInit) {
            startActivity(new Intent(this, LoadActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Dialog creation and preparation are left entirely to DialogManageFrameActivity, which
     * manages the registered serial-number dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Only the positive button of the serial-number dialog is handled; every other dialog or
     * button is ignored.
     */
    @Override
    public void dialogFinished(ManagedActivityDialog dialog, final int buttonId) {
        if (dialog.getDialogId() == R.id.DIALOG_SERIALNUMBER_ENTER && buttonId == DialogInterface.BUTTON_POSITIVE) {
            showProgressDialog(R.string.progress_message_readProductInfo);
            // Kept in the field because the confirm button sends this same number later, after the
            // product reply arrives.
            prePayCardNumber = ((DialogSerialNumber) dialog).getCardNumber();
            // query the product bound to the prepaid card
            systemIO.getProductInfo(prePayCardNumber, new OnSystemIOAckListener() { // 接收指定商品的結果
                        @Override
                        public void onRemoteReplyAck(String hashKey, ReplyACK ack, Bundle data) {
                            dismissProgress();
                            switch (ack) {
                                case OK:
                                    // With a reply of OK, the card may still be already applied,
                                    // in which case only an alert is shown and no product list
                                    // appears.
                                    if (data.getBoolean(ReplyProductInfo.PREPAID_CARD_IS_APPLY.toString())) {
                                        showAlertDialog(null, R.string.error_serverAck_prePayCardIsUsed);
                                    } else {
                                        // Lists the card's product, then swaps the OK button for
                                        // prePayButton in the same parent, so confirming is the
                                        // only way forward until the layout is restored.
                                        displayProductsList(data
                                                .getParcelableArrayList(ReplyProductInfo.GET_PRODUCT_INFO.toString()));
                                        // hide OK button, add prepay confirm button
                                        buttonOK.setVisibility(View.GONE);
                                        ((ViewGroup) buttonOK.getParent()).addView(prePayButton, new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                        // Shows the product list and hides the upgrade buttons
                                        // while the card product is pending confirmation.
                                        linearLayoutProductListModule.setVisibility(View.VISIBLE);
                                        linearLayoutUpgrade.setVisibility(View.GONE);
                                    }
                                    break;
                                case NO_PRODUCT:
                                    showAlertDialog(null, R.string.error_serverAck_noProductList);
                                    break;
                                // For an unknown card, the number is cleared and the input dialog
                                // reopened so the user can try again.
                                case NO_PREPAID_CARD:
                                    showAlertDialog(null, R.string.error_serverAck_noPrePayCard);
                                    prePayCardNumber = "";
                                    showDialog(R.id.DIALOG_SERIALNUMBER_ENTER);
                                    break;
                                default:
                                    // Utility.ackDialogProcess deals with acknowledgements it
                                    // knows and returns false otherwise, which falls back to a
                                    // generic error alert.
                                    boolean isProcess = Utility.ackDialogProcess(ActivityAccountInfomationDetail.this,
                                            ack, "");
                                    if (!isProcess) {
                                        showAlertDialog(null, R.string.error_Unknown);
                                    }
                                    break;
                            }
                        }
                    }

            );

        }
    }

    /**
     * Handles only the PayPal request code. RESULT_OK reads the pay key and reports it to the
     * server with currentProductID and the current time; the result dialog waits for that server
     * reply. RESULT_CANCELED shows the cancel text. Code 2 shows the failure text with PayPal's
     * error message. Any other result code shows nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == paypalRequest) {
            String paypalResultInfo = getString(R.string.dialog_message_paypalResultFail);
            String paypalID;
            String errorMessage;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    paypalResultInfo = getString(R.string.dialog_message_paypalResultOK);
                    // send the transaction record to the server
                    paypalID = data.getStringExtra("com.paypal.android.PAY_KEY");
                    // The message depends on the server reply: OK gives the success text, and any
                    // other acknowledgement says the payment could not be recorded on the server.
                    systemIO.addTransactionRecordByPayPal(paypalID, currentProductID, System.currentTimeMillis(), // 送至server，等待output
                            new OnSystemIOAckListener() {
                                @Override
                                public void onRemoteReplyAck(String hashKey, ReplyACK ack, Bundle data) {
                                    switch (ack) {
                                        case OK:
                                            showPayPalResultDialog(getString(R.string.dialog_message_paypalResultOK));
                                            break;
                                        default:
                                            showPayPalResultDialog(getString(R.string.dialog_message_paypalToServerFail));
                                            break;
                                    }
                                }
                            });

                    break;
                case Activity.RESULT_CANCELED:
                    paypalResultInfo = getString(R.string.dialog_message_paypalResultCancel);
                    showPayPalResultDialog(paypalResultInfo);
                    break;
                case 2: // PayPal failure
                    paypalResultInfo = getString(R.string.dialog_message_paypalResultFail);
                    paypalID = data.getStringExtra("com.paypal.android.ERROR_ID");
                    errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
                    // Appends the PayPal error message after a colon, giving for example "<fail
                    // text>:Timeout".
                    paypalResultInfo += new StringBuilder(":").append(errorMessage);
                    showPayPalResultDialog(paypalResultInfo);
                    break;
            }
        }
    }

    // 取出paypal回傳結果
    private void showPayPalResultDialog(String paypalResultInfo) {
        showAlertDialog(getString(R.string.dialog_title_paypalResult), paypalResultInfo, android.R.drawable.ic_dialog_alert,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        linearLayoutUpgrade.setVisibility(View.VISIBLE);
                        if (launchPaymentButton != null) {
                            ((LinearLayout) buttonOK.getParent()).removeView(launchPaymentButton);
                        }
                        buttonOK.setVisibility(View.VISIBLE);
                        linearLayoutProductListModule.setVisibility(View.GONE);
                        isPayPalInit = false;
                        getAccountInfo();
                    }
                });
    }

    // PayPal
    private PayPalPayment perparPayment() {
        Bundle productInfo = (Bundle) productList.get(radioGroupPayChoice.getCheckedRadioButtonId());
        String totalPrice = String.valueOf(productInfo.getDouble(ReplyProductInfo.PRODUCT_PRICE.toString()));
        String orderInfo = productInfo.getString(ReplyProductInfo.PRODUCT_NAME.toString());
        currentProductID = productInfo.getLong(ReplyProductInfo.PRODUCT_ID.toString());
        PayPalPayment newPayment = new PayPalPayment();
        // Set the currency type.
        newPayment.setCurrencyType("USD");
        // Set the recipient for the payment.
        newPayment.setRecipient("payee@merchant.example");
        // Set the payment amount, excluding tax and shipping costs.
        newPayment.setSubtotal(new BigDecimal(totalPrice));
        // Set the payment type.
        newPayment.setPaymentType(1);
        // Create a basic PayPalInvoiceData and add invoice items to it.
        PayPalInvoiceData invoice = new PayPalInvoiceData();
        // Sets the tax amount.
        invoice.setTax(new BigDecimal("0"));
        // Creates an item list and add items to it.
        PayPalInvoiceItem item1 = new PayPalInvoiceItem();
        // Sets the name for item.
        item1.setName(orderInfo);
        // Sets the total amount for items
        item1.setTotalPrice(new BigDecimal(totalPrice));
        // Sets the unit price for item.
        item1.setUnitPrice(new BigDecimal(totalPrice));
        // Sets the ID for item
        item1.setID("PID" + currentProductID);
        // Adds items to invoice.
        invoice.getInvoiceItems().add(item1);
        // Sets the invoice data for the payment.
        newPayment.setInvoiceData(invoice);
        // Sets the merchant name.
        newPayment.setMerchantName("The SmartTracker Store");
        // Sets the custom ID to the account.
        newPayment.setCustomID(accountDataObject.getAccount());
        // Sets the memo.
        newPayment.setMemo("Hi! I'm making a memo for a simple payment.");
        return newPayment;
    }

    // networking
    private void getAccountInfo() {
        buttonCardUpgrade.setEnabled(false);
        buttonPayPalUpgrade.setEnabled(false);
        OnSystemIOAckListener ackGetAccountInfo = new OnSystemIOAckListener() {
            @Override
            public void onRemoteReplyAck(String hashKey, ReplyACK ack, Bundle data) {
                switch (ack) {
                    case OK:// from server
                        buttonCardUpgrade.setEnabled(true);
                        buttonPayPalUpgrade.setEnabled(true);
                        accountDataObject.setAccountInfo(data.getBundle(ReplyAccountInfo.GET_ACCOUNT_INFO.toString()));
                        accountDataObject.savePreference();
                        renderUI();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                            }
                        }, 900);
                        break;
                    case NO_AUTH:
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                showAlertDialog(null, R.string.error_serverAck_accountInforNoAuth);
                            }
                        }, 900);
                        break;
                    default:
                        dismissProgress();
                        boolean isProcess = Utility.ackDialogProcess(ActivityAccountInfomationDetail.this, ack, null);
                        if (!isProcess) {
                            showAlertDialog(null, R.string.error_Unknown);
                        }
                        break;
                }
            }
        };
        // The progress dialog is shown before the request is sent, so each reply branch is
        // responsible for dismissing it.
        showProgressDialog(R.string.progress_message_readAccountInfo, true);
        systemIO.getAccountInfo(ackGetAccountInfo);
    }

    // lifecycle
    private void findViews() {
        scrollViewAccountInfo = (ScrollView) findViewById(R.id.scrollViewAccountInfo);
        textViewInfoAccountID = (TextView) findViewById(R.id.textViewInfoAccountID);
        textViewInfoCreateTime = (TextView) findViewById(R.id.textViewInfoCreateTime);
        textViewInfoLastTimeLogin = (TextView) findViewById(R.id.textViewInfoLastTimeLogin);
        textViewInfoAccountLevel = (TextView) findViewById(R.id.textViewInfoAccountLevel);
        textViewInfoValidityTime = (TextView) findViewById(R.id.textViewInfoValidityTime);
        textViewInfoCountTracker = (TextView) findViewById(R.id.textViewInfoCountTracker);
        textViewInfoCountTravalPoint = (TextView) findViewById(R.id.textViewInfoCountTravalPoint);
        textViewInfoCountTraval = (TextView) findViewById(R.id.textViewInfoCountTraval);
        radioGroupPayChoice = (RadioGroup) findViewById(R.id.radioGroupPayChoice);
        // One product-list container is shared by the card and PayPal flows.
        linearLayoutProductListModule = (LinearLayout) findViewById(R.id.linearLayoutPayPalModule);
        buttonPayPalUpgrade = (Button) findViewById(R.id.buttonPayPalUpgrade);
        buttonCardUpgrade = (Button) findViewById(R.id.buttonCardUpgrade);
        linearLayoutUpgrade = (LinearLayout) findViewById(R.id.linearLayoutUpgrade);
        buttonOK = (Button) findViewById(R.id.buttonOK);
        prePayButton = new Button(this);
        prePayButton.setText(R.string.text_button_confirmUsePrePayCard);
    }

    /**
     * Must run after findViews because it hides buttonPayPalUpgrade; it also registers the serial
     * dialog so showDialog can find it by id.
     */
    private void initData() {
        trackerDB = TrackerDbAdapter.getInstance(this).open();
        productList = new ArrayList<Parcelable>();
        systemIO = IOControlLayerImpl.getInstance(this).getSystemIOModule();
        paypalProductEntire = getString(R.string.text_paypal_product_entire);
        accountDataObject = (AccountDataObject) Utility.getAccountLoginObject(this);
        accountLevelDefault = getResources().getStringArray(R.array.account_level_default);
        accountLevelName = getResources().getStringArray(R.array.account_level_name);
        dialogPrePayCardInput = new DialogSerialNumber(this, R.id.DIALOG_SERIALNUMBER_ENTER);
        dialogPrePayCardInput.setTitle(getString(R.string.dialog_title_prePaycardNumber));
        registerDialog(dialogPrePayCardInput);
        buttonPayPalUpgrade.setVisibility(View.GONE);
    }

    /**
     * Empty hooks called from onStart and onCreate.
     */
    private void queryDataBase() {
    }

    private void setAdapter() {
    }

    private void setSystemServices() {
    }

    /**
     * Attaches click handlers to the prepaid-card confirm button, the OK button and both upgrade
     * buttons.
     */
    private void setLinstener() {
        // prepay button
        prePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(R.string.progress_message_transactionWithServer);
                OnSystemIOAckListener addTransactionAck = new OnSystemIOAckListener() {
                    @Override
                    public void onRemoteReplyAck(String hashKey, ReplyACK ack, Bundle data) {
                        dismissProgress();
                        switch (ack) {
                            case OK:// Transaction complete and update new account
                                showAlertDialog(getString(R.string.dialog_title_PrePayCardResult),
                                        getString(R.string.dialog_message_paypalCardResultOK),
                                        android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getAccountInfo();
                                            }
                                        });
                                break;
                            case INVALID_ARGS:
                            case REQUEST_DATA_CONFLICT:
                                showAlertDialog(null, R.string.error_serverAck_prePayCardIsUsed);
                                break;
                            case NO_PRODUCT:
                                showAlertDialog(null, R.string.error_serverAck_noProductList);
                                break;
                            case NO_PREPAID_CARD:
                                showAlertDialog(null, R.string.error_serverAck_noPrePayCard);
                                break;
                            default:
                                boolean isProcess = Utility.ackDialogProcess(ActivityAccountInfomationDetail.this,
                                        ack, null);
                                if (!isProcess) {
                                    showAlertDialog(null, R.string.error_Unknown);
                                }
                                break;
                        }
                    }
                };
                systemIO.addTransactionRecordByPrepaidCard(prePayCardNumber, addTransactionAck);
                // recover layout
                linearLayoutUpgrade.setVisibility(View.VISIBLE);
                ((LinearLayout) buttonOK.getParent()).removeView(prePayButton);
                buttonOK.setVisibility(View.VISIBLE);
                linearLayoutProductListModule.setVisibility(View.GONE);
            }
        });
        // ok
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIntent().getBooleanExtra(EXTRA_FLAG_FIRSTLOGIN, false)) {
                    startActivity(new Intent(ActivityAccountInfomationDetail.this, TrackerListActivity.class).putExtra(
                            EXTRA_FLAG_FIRSTLOGIN, true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    startActivity(new Intent(ActivityAccountInfomationDetail.this, LoadActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                finish();
            }
        });
        // payment by card
        buttonCardUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier card number before opening a fresh entry dialog.
                prePayCardNumber = "";
                showDialog(R.id.DIALOG_SERIALNUMBER_ENTER);
            }
        });
        // payment by paypal
        buttonPayPalUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(R.string.progress_message_readProductInfo);
                // get language
                RemoteServicesProtocol.Locale localTLanguage;
                // Locale.equals compares language, country and variant, so only exact zh_TW
                // selects Traditional Chinese; zh_CN or plain zh fall back to en_US.
                if (getResources().getConfiguration().locale.equals(Locale.TRADITIONAL_CHINESE)) {
                    localTLanguage = RemoteServicesProtocol.Locale.zh_TW;
                } else {
                    localTLanguage = RemoteServicesProtocol.Locale.en_US; // 其他地區都是英文
                }
                systemIO.getProductInfoList(localTLanguage, new OnSystemIOAckListener() { // 接收商品列表的結果
                            @Override
                            public void onRemoteReplyAck(String hashKey, ReplyACK ack, Bundle data) {
                                dismissProgress();
                                switch (ack) {
                                    case OK:
                                        // The list is filled first, but its container becomes
                                        // visible only when the PayPal setup callback fires.
                                        displayProductsList(data
                                                .getParcelableArrayList(ReplyProductInfo.GET_PRODUCT_INFO.toString()));
                                        // launch Paypal lib
                                        initPayPalLib();
                                        break;
                                    case NO_PRODUCT:
                                        showAlertDialog(null, R.string.error_serverAck_noProductList);
                                        break;
                                    default:
                                        boolean isProcess = Utility.ackDialogProcess(
                                                ActivityAccountInfomationDetail.this, ack, "");
                                        if (!isProcess) {
                                            showAlertDialog(null, R.string.error_Unknown);
                                        }
                                        break;
                                }
                            }
                        }

                );
            }
        });
    }

    /**
     * Replaces the productList field and rebuilds the radio group with one button per product, the
     * first one checked. An empty list leaves no buttons and nothing checked.
     */
    private void displayProductsList(ArrayList<Parcelable> productList) {
        ActivityAccountInfomationDetail.this.productList = productList;
        radioGroupPayChoice.removeAllViews();
        int productListCount = productList.size();
        for (int i = 0; i < productListCount; i++) {
            Bundle productInfo = (Bundle) productList.get(i);
            // one RadioButton per product; its id is the product index
            RadioButton rBtn = new RadioButton(this);
            // Using the index as the view id lets perparPayment map the checked id straight back
            // to productList.
            rBtn.setId(i);
            // Opaque black in ARGB.
            rBtn.setTextColor(0xff000000);
            // first product is checked
            if (i == 0) {
                rBtn.setChecked(true);
            }
            // The price is passed as String.valueOf of the double, so 5.0 is shown as "5.0" and
            // 4.99 as "4.99".
            String rBtnInfo = String.format( // 產品名字+售價
                    paypalProductEntire, productInfo.getString(ReplyProductInfo.PRODUCT_NAME.toString()),
                    String.valueOf(productInfo.getDouble(ReplyProductInfo.PRODUCT_PRICE.toString())));
            rBtn.setText(rBtnInfo);
            radioGroupPayChoice.addView(rBtn);
        }
    }

    /**
     * Runs PayPalTask asynchronously with the OK button. When setup completes, the checkout button
     * is kept, the list is shown and isPayPalInit is set. Pressing pay builds the payment, gets
     * the checkout intent from the PayPal singleton with a ResultDelegate, and starts it for
     * result.
     */
    private void initPayPalLib() {
        new PayPalTask(ActivityAccountInfomationDetail.this, buttonOK, new PayPalTask.PayPalTaskListener() {
            @Override
            public void onPayPalInitComplementListener(CheckoutButton checkoutBtn) {
                launchPaymentButton = checkoutBtn;
                linearLayoutProductListModule.setVisibility(View.VISIBLE);
                linearLayoutUpgrade.setVisibility(View.GONE);
                isPayPalInit = true;
                // Posted so the scroll happens after layout has measured the newly visible product
                // list.
                scrollViewAccountInfo.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollViewAccountInfo.fullScroll(ScrollView.FOCUS_DOWN);// 下方將append view，故jump to sorll down
                    }
                });
            }

            @Override
            public void onPayMoneyClickListener() {
                PayPalPayment newPayment = perparPayment();
                // Call checkout
                Intent paypalIntent = PayPal.getInstance().checkout(newPayment,
                        ActivityAccountInfomationDetail.this, new ResultDelegate(ActivityAccountInfomationDetail.this));
                startActivityForResult(paypalIntent, paypalRequest);
            }
        }).execute("");
    }

    /**
     * Fills every field from accountDataObject; dates use numeric format. A validity of zero or
     * less shows the unlimited text instead of a date. The level is used as an array index.
     */
    private void renderUI() {
        textViewInfoAccountID.setText(accountDataObject.getAccount());
        textViewInfoCreateTime.setText(DateUtils.formatDateTime(this, accountDataObject.getCreateTime(),
                DateUtils.FORMAT_NUMERIC_DATE));
        textViewInfoLastTimeLogin.setText(DateUtils.formatDateTime(this, accountDataObject.getLastLoginTime(),
                DateUtils.FORMAT_NUMERIC_DATE));
        textViewInfoAccountLevel.setText(accountLevelName[accountDataObject.getAccountLevel()]);
        if (accountDataObject.getValidityTime() <= 0) {
            textViewInfoValidityTime.setText(R.string.text_trackerInfo_unlimitTime);
        } else {
            textViewInfoValidityTime.setText(DateUtils.formatDateTime(this, accountDataObject.getValidityTime(),
                    DateUtils.FORMAT_NUMERIC_DATE));
        }
        textViewInfoCountTracker.setText(String.format(accountLevelDefault[0], accountDataObject.getTrackerMax()));
        textViewInfoCountTravalPoint.setText(String.format(accountLevelDefault[1], accountDataObject.getPointMax()));
        textViewInfoCountTraval.setText(String.format(accountLevelDefault[2], accountDataObject.getPathMax()));
    }

    /**
     * Empty hooks called from onStop and onRestart.
     */
    private void saveData() {
    }

    private void releaseObject() {
    }

    private void restoreObject() {
    }
}
