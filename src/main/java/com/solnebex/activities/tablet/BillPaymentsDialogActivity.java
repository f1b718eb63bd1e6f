/*
 * Collects how a bill is split across six payment methods in a pop-up, keeps a running remaining
 * amount and overpayment, and on save hands the split to PaymentActivity. onCreate reads the bill
 * amount and a billing flag from the intent extras, then initPage wires the listeners. Whenever a
 * field loses focus or fires its editor action, handleInputChange recomputes the totals from all
 * six fields and reformats the edited field. Saving appends one BillPaymentsEntity per filled
 * field to the application-wide list from App.getBillPaymentsEntityList(), while cancelling clears
 * that list.
 */
package com.solnebex.activities.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.PopUpFrameworkActivity;
import com.solnebex.entity.BillPaymentsEntity;
import com.solnebex.entity.PAYMENT_TYPE;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillPaymentsDialogActivity extends PopUpFrameworkActivity {

    private static final String TAG = BillPaymentsDialogActivity.class.getSimpleName();

    /**
     * Copied from the billPayments extra and passed back unchanged to PaymentActivity.
     */
    private boolean billingPayments;

    /**
     * Bill total read from the billAmountIntentValue extra, and only set when extras are present.
     */
    private Double dBillAmount;
    /**
     * Results of the last calculateRemainingAmountValue run. dPayAmount is the sum of all fields,
     * and after a run neither the remaining amount nor the overpayment is negative.
     */
    private Double dRemainingAmount;
    private Double dOverPaymentAmount;
    private Double dPayAmount;

    @BindView(R.id.button_save) protected Button buttonSave;
    @BindView(R.id.button_guest_cancel) protected Button buttonCancel;

    @BindView(R.id.bill_amount_value) protected TextView billAmountValue;
    @BindView(R.id.remain_amount_value) protected TextView remainingAmountValue;
    @BindView(R.id.over_payment_value) protected TextView overPaymentValue;
    @BindView(R.id.transfer_label) protected TextView transferLabel;
    @BindView(R.id.transfer_input) protected EditText transferInput;
    @BindView(R.id.euro_in_ft_label) protected TextView euroInFtLabel;
    @BindView(R.id.euro_in_ft_input) protected EditText euroInFtInput;
    @BindView(R.id.szepkartya_label) protected TextView szepkartyaLabel;
    @BindView(R.id.szepkartya_input) protected EditText szepkartyaInput;
    @BindView(R.id.cash_label) protected TextView cashLabel;
    @BindView(R.id.cash_input) protected EditText cashInput;
    @BindView(R.id.bank_card_label) protected TextView bankCardLabel;
    @BindView(R.id.bank_card_input) protected EditText bankCardInput;
    @BindView(R.id.other_label) protected TextView otherLabel;
    @BindView(R.id.other_input) protected EditText otherInput;
    @BindView(R.id.over_payment_layout) protected LinearLayout mOverPaymentLayout;

    /**
     * Recalculates when a field loses focus, so tapping away from a field commits the amount typed
     * into it.
     */
    private View.OnFocusChangeListener onFocusChangeListener = (v, isFocus) -> {

        if (!isFocus) {
            handleInputChange((TextView) v);
        }
    };

    /**
     * Reacts to Done, Search or an Enter key-down. The trailing condition also requires the event
     * to be null or to have Shift held, so an Enter key event without Shift returns false here.
     */
    private TextView.OnEditorActionListener onEditorActionListener = (textView, actionId, event) -> {

        if ((actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                && (event == null || event.isShiftPressed())) {


            handleInputChange(textView);
            // Returning true consumes the action, so the default editor handling does not run.
            return true;
        }
        return false;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bill_payments_dialog);
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.dBillAmount = extras.getDouble("billAmountIntentValue");
            this.billingPayments = extras.getBoolean("billPayments");

            // Shows the bill total as an integer price with the currency suffix, the same format
            // used for the remaining and overpayment labels.
            billAmountValue.setText(PriceFormatter.getIntegerPrice(dBillAmount) + " " + getResources().getString(R.string.currency));
        }

        initPage();
    }

    /**
     * Fields are cleared before listeners are attached, and the save button's first enabled state
     * is taken from dPayAmount before any amount has been calculated.
     */
    protected void initPage() {

        clearInputFields();
        setInputListeners();
        handleButtonSaveAvailability();

        buttonSave.setOnClickListener(view -> {

            try {
                // Validation runs first, so a field that does not parse shows an alert and nothing
                // is added to the shared list.
                if (validatePay()) {
                    handleButtonSave();
                }

            } catch (Exception ex) {
                handleException(TAG, "buttonSave", ex);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleButtonCancel();
            }
        });
    }

    private void setInputListeners() {

        transferInput.setOnEditorActionListener(onEditorActionListener);
        transferInput.setOnFocusChangeListener(onFocusChangeListener);

        euroInFtInput.setOnEditorActionListener(onEditorActionListener);
        euroInFtInput.setOnFocusChangeListener(onFocusChangeListener);

        szepkartyaInput.setOnEditorActionListener(onEditorActionListener);
        szepkartyaInput.setOnFocusChangeListener(onFocusChangeListener);

        cashInput.setOnEditorActionListener(onEditorActionListener);
        cashInput.setOnFocusChangeListener(onFocusChangeListener);

        bankCardInput.setOnEditorActionListener(onEditorActionListener);
        bankCardInput.setOnFocusChangeListener(onFocusChangeListener);

        otherInput.setOnEditorActionListener(onEditorActionListener);
        otherInput.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * Totals are recomputed from the current text first, because the last field edited may not
     * have lost focus yet; dPayAmount must be current before openPaymentActivity sends it.
     */
    private void handleButtonSave() throws Exception {

        updateRemainingAmount();

        saveBillPayments();
        // Hide soft keyboard if shown
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        openPaymentActivity();
    }

    private void handleButtonCancel(){

        // Empties the application-wide payment list before closing, discarding entries added by
        // earlier saves.
        App.getBillPaymentsEntityList().clear();
        finish();
    }

    private void updateRemainingAmount(){

        calculateRemainingAmountValue(getAllInputValue());
        remainingAmountValue.setText(PriceFormatter.getIntegerPrice(dRemainingAmount) + " " + getResources().getString(R.string.currency));
    }

    /**
     * Sums every non-blank field after separators are stripped, then splits the difference from
     * the bill into remaining and overpayment. Example: a bill of 10000 with fields parsing to
     * 6000 and 5000 gives dPayAmount 11000 and remaining -1000, so the overpayment becomes 1000
     * and remaining is clamped to 0. A field that does not parse throws NumberFormatException.
     */
    private void calculateRemainingAmountValue(List<String> inputValues){

        dPayAmount = 0D;

        for (String payActValue : inputValues) {

            String formattedValue = PriceFormatter.formatThousandSeparetedToNormal(payActValue);

            if (Util.isSet(formattedValue)) {
                dPayAmount += Double.valueOf(formattedValue);
            }
        }

        dRemainingAmount = dBillAmount - dPayAmount;

        dOverPaymentAmount = 0D;
        if (dRemainingAmount < 0D) {

            dOverPaymentAmount = dRemainingAmount * (-1D);
            dRemainingAmount = 0D;
        }
    }

    private void saveBillPayments() throws Exception{

        // addAll appends, so each save adds the current entries after whatever the list already
        // holds.
        App.getBillPaymentsEntityList().addAll(getBillPaymentsEntity());
    }

    protected void clearInputFields() {

        transferInput.setText("");
        euroInFtInput.setText("");
        szepkartyaInput.setText("");
        cashInput.setText("");
        bankCardInput.setText("");
        otherInput.setText("");
    }

    private void openPaymentActivity() {

        Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);

        Bundle extras = new Bundle();
        extras.putBoolean("billPaymentsListCallback", true);
        // This is the unrounded sum of all fields, whereas the stored cash entity is rounded to
        // the nearest 5, so the two can differ. The entities themselves are not put in the extras.
        extras.putDouble("billPaymentsPayingAmount", dPayAmount);
        extras.putBoolean("billPayments", billingPayments);

        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Checks each field in turn and stops at the first one that fails to parse, showing a single
     * alert.
     */
    public boolean validatePay() {

        for (String payActValue : getAllInputValue()) {

            try {
                validateInputValue(payActValue);

            } catch (NumberFormatException ex) {

                ToastUtils.showAlert(R.string.integer_value_validation_error);
                return false;
            }
        }

        return true;
    }

    /**
     * Fixed order: transfer, euro in Ft, szepkartya, cash, bank card, other. Arrays.asList returns
     * a fixed-size list.
     */
    private List<String> getAllInputValue(){

        List<String> formList = Arrays.asList(transferInput.getText().toString(),
                euroInFtInput.getText().toString(),
                szepkartyaInput.getText().toString(),
                cashInput.getText().toString(),
                bankCardInput.getText().toString(),
                otherInput.getText().toString());

        return formList;
    }

    /**
     * Parses only to detect bad input and discards the result; a NumberFormatException propagates
     * to validatePay. Text that Util.isSet rejects after separator removal passes without parsing.
     */
    public void validateInputValue(String payValue) {

        String formattedValue = PriceFormatter.formatThousandSeparetedToNormal(payValue);

        if (Util.isSet(formattedValue)) {

            Double.parseDouble(formattedValue);
        }
    }

    /**
     * Totals are refreshed before the field is reformatted. Reformatting rewrites the text via
     * getIntegerPrice, and later reads strip it again through formatThousandSeparetedToNormal.
     */
    private void handleInputChange(TextView textView) {

        updateRemainingAmount();
        handleButtonSaveAvailability();
        handleOverPaymentVisibility();

        formatInputValueToThousandSepareted(textView);
    }

    /**
     * Round-trips the text: separators are removed, the number is parsed, and the result is
     * written back through getIntegerPrice, so the field matches the style of the amount labels.
     */
    private void formatInputValueToThousandSepareted(TextView textView) {

        String inputString = textView.getText().toString();

        if (Util.isSet(inputString)) {
            textView.setText(PriceFormatter.getIntegerPrice(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(inputString))));
        }
    }

    /**
     * Builds one entity per non-blank field, tagged with its PAYMENT_TYPE id. Blank fields produce
     * no entry, so an all-blank form yields an empty list.
     */
    private List<BillPaymentsEntity> getBillPaymentsEntity(){

        List<BillPaymentsEntity> resultList = new ArrayList<>();

        if (Util.isSet(transferInput.getText().toString())){

            resultList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(transferInput.getText().toString())), PAYMENT_TYPE.ATUTALAS.getId()));
        }

        if (Util.isSet(euroInFtInput.getText().toString())){
            resultList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(euroInFtInput.getText().toString())), PAYMENT_TYPE.EURO_IN_FT.getId()));
        }

        if (Util.isSet(szepkartyaInput.getText().toString())){
            resultList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(szepkartyaInput.getText().toString())), PAYMENT_TYPE.SZEPKARTYA.getId()));
        }

        // Only the cash amount is passed through roundToNearest5 before it is stored.
        if (Util.isSet(cashInput.getText().toString())){
            resultList.add(getBillPaymentsEntity(PriceFormatter.roundToNearest5(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(cashInput.getText().toString()))), PAYMENT_TYPE.KP.getId()));
        }

        if (Util.isSet(bankCardInput.getText().toString())){
            resultList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(bankCardInput.getText().toString())), PAYMENT_TYPE.BANKKARTYA.getId()));
        }

        if (Util.isSet(otherInput.getText().toString())){
            resultList.add(getBillPaymentsEntity(Double.valueOf(PriceFormatter.formatThousandSeparetedToNormal(otherInput.getText().toString())), PAYMENT_TYPE.EGYEB.getId()));
        }

        return resultList;
    }

    private BillPaymentsEntity getBillPaymentsEntity(double paymentsAmount, int paymentsType){

        BillPaymentsEntity resultEntity = new BillPaymentsEntity();

        resultEntity.setAmount(paymentsAmount);
        resultEntity.setPaymentTypeId(paymentsType);

        return resultEntity;
    }

    /**
     * Enabled state follows the last computed dPayAmount, so it tracks the sum of the fields after
     * each recalculation.
     */
    private void handleButtonSaveAvailability(){
        buttonSave.setEnabled(Util.isSet(dPayAmount));
    }
    /**
     * Writes the last computed overpayment, which is 0 whenever the payments do not exceed the
     * bill.
     */
    private void handleOverPaymentVisibility(){

        overPaymentValue.setText(PriceFormatter.getIntegerPrice(dOverPaymentAmount) + " " + getResources().getString(R.string.currency));
    }
}
