/*
 * Runs a four-function calculator screen that starts from an amount passed in the launching Intent
 * and returns the final amount to the caller. Button clicks all go through onClick, which moves a
 * small state machine between typing an operand, having just chosen an operator, and showing a
 * result. The left operand lives in resultAmount and the typed operand in currentAmount. Calculate
 * folds the typed operand into the result using the pending operation. The bDot and zeroShift
 * flags let the display show a trailing dot or trailing fraction zeros that number formatting
 * alone would drop. The fields are saved to the Bundle and restored in onCreate, and OnDoneClick
 * sends the amount back with RESULT_OK and closes the screen.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sydeza.finance.utils.BaseActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class ActivityCalculator extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so the memory value is shared by every instance of this screen in the process and
     * survives the activity being recreated; it is not written to the saved Bundle.
     */
    private static double calculatorMemory=0;

    /**
     * The US locale makes '.' the decimal separator, which the string handling below relies on
     * through indexOf('.'). Grouping is off so that parse and the one-character truncation in Back
     * never meet separators.
     */
    private NumberFormat numberFormatter;

    private TextView operationText;
    private TextView resultText;
    private TextView memoText;

    /**
     * Read from the launching Intent on every create rather than from the Bundle, and echoed back
     * in OnDoneClick.
     */
    private long mCurrencyID;
    // State machine
    private static final char ST_OPER=0;
    /**
     * A new operand is being typed into currentAmount.
     */
    private static final char ST_VALUE=1;
    /**
     * resultAmount is on display; the next digit starts a new operand from 0.
     */
    private static final char ST_RESULT=2;

    // Pending operation
    private static final char OP_None=0;
    private static final char OP_Div=1;
    private static final char OP_Mult=2;
    private static final char OP_Minus=3;
    private static final char OP_Add=4;

    /**
     * Set after the dot is pressed and before any fraction digit follows, so the display must show
     * a trailing "." that format() would not produce.
     */
    private boolean bDot;
    /**
     * Counts trailing fraction zeros that format() drops: typed "1.00" is held as currentAmount 1
     * with zeroShift 2.
     */
    private int zeroShift;
    private char operation;
    private char state;

    /**
     * The left operand of the pending operation, and the value shown while in ST_RESULT.
     */
    private double resultAmount;
    private double currentAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // At most 10 fraction digits are shown; the minimum is left at zero, so 1.50 formats as
        // "1.5", which is why zeroShift exists.
        numberFormatter =NumberFormat.getInstance(Locale.US);
        numberFormatter.setGroupingUsed(false);
        numberFormatter.setMaximumFractionDigits(10);
        setContentView(R.layout.activity_calculator);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.inflateMenu(R.menu.activity_calculator);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Done first folds any pending work into resultAmount. If an operand is being typed with
        // no operation, Calculate copies it into resultAmount, so that typed value is returned.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
               Calculate();
               OnDoneClick(resultAmount);
               return true;
            }
        });
        operationText=(TextView) findViewById(R.id.operationTextView);
        resultText=(TextView) findViewById(R.id.resultTextView);
        memoText=(TextView) findViewById(R.id.memoTextView);
        findViewById(R.id.button0).setOnClickListener(this);
        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);
        findViewById(R.id.button4).setOnClickListener(this);
        findViewById(R.id.button5).setOnClickListener(this);
        findViewById(R.id.button6).setOnClickListener(this);
        findViewById(R.id.button7).setOnClickListener(this);
        findViewById(R.id.button8).setOnClickListener(this);
        findViewById(R.id.button9).setOnClickListener(this);
        findViewById(R.id.buttonSign).setOnClickListener(this);
        findViewById(R.id.buttonDot).setOnClickListener(this);
        findViewById(R.id.buttonMP).setOnClickListener(this);
        findViewById(R.id.buttonMS).setOnClickListener(this);
        findViewById(R.id.buttonMR).setOnClickListener(this);
        findViewById(R.id.buttonMC).setOnClickListener(this);
        findViewById(R.id.buttonDiv).setOnClickListener(this);
        findViewById(R.id.buttonSubstract).setOnClickListener(this);
        findViewById(R.id.buttonMult).setOnClickListener(this);
        findViewById(R.id.buttonAdd).setOnClickListener(this);
        findViewById(R.id.buttonC).setOnClickListener(this);
        findViewById(R.id.buttonBack).setOnClickListener(this);
        findViewById(R.id.buttonUnder).setOnClickListener(this);
        findViewById(R.id.buttonPercent).setOnClickListener(this);
        findViewById(R.id.buttonResult).setOnClickListener(this);
        // These three buttons are looked up with a null check, so a layout without them still
        // works.
        View view=findViewById(R.id.buttonCE);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view=findViewById(R.id.buttonMM);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view=findViewById(R.id.buttonSuper);
        if (view != null) {
            view.setOnClickListener(this);
        }

        Intent intent = getIntent();
        mCurrencyID=intent.getLongExtra("com.sydeza.finance.currencyID", 0);

        // Amounts within 1e-13 of zero are treated as 0, so tiny floating remainders are not shown
        // as long fractions.
        resultAmount=intent.getDoubleExtra("com.sydeza.finance.Amount", 0);
        if(Math.abs(resultAmount)<1e-13)
            resultAmount=0;
        // A fresh start shows the incoming amount as a result. A recreated screen restores every
        // entry field written in onSaveInstanceState.
        if(savedInstanceState==null) {
            currentAmount=resultAmount;
            zeroShift=0;
            operation=OP_None;
            bDot=false;
            state=ST_RESULT;
        } else {
            currentAmount=savedInstanceState.getDouble("currentAmount");
            zeroShift=savedInstanceState.getInt("zeroShift");
            operation=savedInstanceState.getChar("operation");
            bDot=savedInstanceState.getBoolean("bDot");
            state=savedInstanceState.getChar("state");
            resultAmount=savedInstanceState.getDouble("resultAmount");
        }
        String amountStr=getCurrentAmountString();
        // Empty means nothing has been typed, so the incoming result is shown instead; a shown
        // result is also redrawn from resultAmount.
        if(amountStr.isEmpty() || state==ST_RESULT)
            resultText.setText(numberFormatter.format(resultAmount));
        else
            resultText.setText(amountStr);
        // The memory label is blank when memory is effectively zero.
        if(Math.abs(calculatorMemory)>1e-13)
            memoText.setText("M "+numberFormatter.format(calculatorMemory));
        else
            memoText.setText(" ");
        updateOperation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key names must match the ones read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putDouble("currentAmount",currentAmount);
        outState.putInt("zeroShift",zeroShift);
        outState.putChar("operation",operation);
        outState.putBoolean("bDot",bDot);
        outState.putChar("state",state);
        outState.putDouble("resultAmount",resultAmount);
    }

    /**
     * Draws the symbol of the pending operation, or nothing when none is pending.
     */
    void updateOperation() {
        switch(operation) {
            case OP_Add:
                operationText.setText("+");
                break;
            case OP_Minus:
                operationText.setText("-");
                break;
            case OP_Mult:
                operationText.setText("*");
                break;
            case OP_Div:
                operationText.setText("/");
                break;
            default:
                operationText.setText("");
                break;
        }
    }

    /**
     * Entering ST_OPER first calls Calculate, so 2 + 3 then * gives resultAmount 5 before
     * multiplying. Entering ST_VALUE from another state clears the operand to 0. Both transitions
     * do nothing when the state is already the target, so repeated operator presses just replace
     * the operation.
     */
    void setState(char st) {
        switch(st) {
            case ST_OPER:
                if(state!=ST_OPER) {
                    Calculate();
                    state=ST_OPER;
                }
                break;
            case ST_VALUE:
                if(state!=ST_VALUE) {
                    currentAmount=0;
                    resultText.setText("0");
                    state=ST_VALUE;
                }
                break;
            case ST_RESULT:
                bDot=false;
                state=ST_RESULT;
                break;
        }
    }

    /**
     * Clears the dot and zero-shift entry flags and the operator label on every call. In ST_RESULT
     * nothing else happens.
     */
    void Calculate() {
        bDot=false;
        zeroShift=0;
        operationText.setText("");
        if(state==ST_VALUE) {
            switch(operation) {
                case OP_Add:
                    resultAmount+=currentAmount;
                    break;
                case OP_Minus:
                    resultAmount-=currentAmount;
                    break;
                case OP_Mult:
                    resultAmount*=currentAmount;
                    break;
                case OP_Div:
                    // Division by zero yields 0 instead of infinity.
                    if(Math.abs(currentAmount)>0)
                        resultAmount/=currentAmount;
                    else
                        resultAmount=0;
                    break;
                default:
                    // With no pending operation the typed operand simply becomes the result. This
                    // returns early without changing state, so setState(ST_OPER) can then move on
                    // to ST_OPER.
                    resultAmount=currentAmount;
                    return;
            }
            currentAmount=0;
            resultText.setText(numberFormatter.format(resultAmount));
            setState(ST_RESULT);
            operation=OP_None;
        } else if (state==ST_OPER) {
            // Pressing = right after an operator reuses the result as the operand, then recurses
            // once in ST_VALUE: 5 + = gives 10, and 5 * = gives 25.
            currentAmount=resultAmount;
            resultText.setText(numberFormatter.format(currentAmount));
            state=ST_VALUE;
            Calculate();
        }
    }

    /**
     * Rebuilds the operand text as typed. It returns an empty string for a 0 with no pending dot
     * or zeros, so the first digit is not prefixed with 0. For example, currentAmount 1.5 with
     * zeroShift 1 gives "1.50".
     */
    String getCurrentAmountString() {
        String result;
        if(currentAmount!=0 || zeroShift>0 || bDot)
            result=numberFormatter.format(currentAmount);
        else
            result="";
        if((bDot || zeroShift>0) && result.indexOf('.')<0)
            result+=".";
        int i;
        for( i=0;i<zeroShift;i++) {
            result+="0";
        }
        return result;
    }

    /**
     * Appends a digit to the shown text and parses it back. Typing 1 . 0 5 goes "1", "1." (the dot
     * press), "1.0" with zeroShift 1, then "1.05" with zeroShift reset to 0.
     */
    void addNumber(int n) {
        setState(ST_VALUE);
        String amountStr=getCurrentAmountString();
        double d;
        // The first digit after the dot supplies the dot itself if the text lacks one, then dot
        // mode ends.
        if(bDot) {
            if(n==0)
                zeroShift++;
            if(amountStr.indexOf('.')<0)
                amountStr+=("."+String.valueOf(n));
            else
                amountStr+=String.valueOf(n);
            bDot=false;
        } else {
            // A zero typed into the integer part needs no shift, since format() keeps it.
            amountStr+=String.valueOf(n);
            if(n==0 && amountStr.indexOf('.')>=0)
                zeroShift++;
        }
        try {
            d=numberFormatter.parse(amountStr).doubleValue();
        } catch(ParseException e) {
            d=0;
        }
        currentAmount=d;
        resultText.setText(amountStr);
        // A nonzero digit makes the earlier zeros significant, so format() shows them and the
        // shift is cleared.
        if(n!=0)
            zeroShift=0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clears everything, including the pending operation and the result.
            case R.id.buttonC:
                bDot=false;
                currentAmount=0;
                resultAmount=0;
                zeroShift=0;
                state=ST_RESULT;
                operation=OP_None;
                operationText.setText("");
                resultText.setText("0");
                break;
            // Clears only the operand being typed, unless a result is on display, which is cleared
            // instead.
            case R.id.buttonCE:
                bDot=false;
                currentAmount=0;
                zeroShift=0;
                resultText.setText("0");
                if(state==ST_RESULT)
                    resultAmount=0;
                break;
            // Back only edits an operand being typed, and removes the most recent visible
            // character.
            case R.id.buttonBack:
                if(state!=ST_VALUE)
                    break;
                int i;
                // The last thing typed was the dot, so dropping it is enough.
                if(bDot) {
                    bDot=false;
                    resultText.setText(numberFormatter.format(currentAmount));
                } else if(zeroShift>0) {
                    zeroShift--;
                    String amount_string=numberFormatter.format(currentAmount);
                    if(zeroShift>0 && amount_string.indexOf('.')<0)
                        amount_string+=".";
                    for( i=0;i<zeroShift;i++)
                        amount_string+="0";
                    resultText.setText(amount_string);
                    if(zeroShift==0)
                        onDotClick();
                } else {
                    // Otherwise drop the last formatted character and parse the rest. For example,
                    // "12" becomes 1, and "1.5" becomes "1." with dot mode restored below. Text
                    // that fails to parse counts as 0.
                    String amount_string=numberFormatter.format(currentAmount);
                    if(amount_string.length()>1) {
                        String truncated=amount_string.substring(0,amount_string.length()-1);
                        double d;
                        try {
                            d=numberFormatter.parse(truncated).doubleValue();
                        } catch(ParseException e) {
                            d=0;
                        }
                        currentAmount=d;
                        // Zeros left at the end of the fraction are counted again, so "1.05"
                        // backs up to "1.0".
                        while(truncated.indexOf('.')>=0 && truncated.charAt(truncated.length()-1-zeroShift)=='0')
                            zeroShift++;
                        amount_string=numberFormatter.format(currentAmount);
                        if(zeroShift>0 && amount_string.indexOf('.')<0)
                            amount_string+=".";
                        for( i=0;i<zeroShift;i++)
                            amount_string+="0";
                        resultText.setText(amount_string);
                        // Removing the last digit left a trailing dot: keep dot entry mode
                        if(truncated.length()>0 && truncated.indexOf('.')==truncated.length()-1) {
                            onDotClick();
                        }
                    } else {
                        // A single character removed leaves 0.
                        currentAmount=0;
                        resultText.setText("0");
                    }
                }
                break;

            case R.id.buttonDiv:
                // Each operator first folds any typed operand into the result through setState,
                // then records itself as pending.
                setState(ST_OPER);
                operation=OP_Div;
                updateOperation();
                break;
            case R.id.buttonMult:
                setState(ST_OPER);
                operation=OP_Mult;
                updateOperation();
                break;
            case R.id.buttonSubstract:
                setState(ST_OPER);
                operation=OP_Minus;
                updateOperation();
                break;
            case R.id.buttonAdd:
                setState(ST_OPER);
                operation=OP_Add;
                updateOperation();
                break;
            case R.id.buttonResult:
                // The first = shows the computed result, and a second = returns it. A typed value
                // with no operation is returned at once.
                if(state==ST_RESULT) {
                    OnDoneClick(resultAmount);
                } else {
                    if (state==ST_VALUE && operation==OP_None) {
                        OnDoneClick(currentAmount);
                    } else {
                        Calculate();
                    }
                }
                break;
            case R.id.buttonSign:
                zeroShift=0;
                if(state==ST_VALUE) {
                    // Zero is not negated, so "-0" is never shown.
                    if(currentAmount!=0) {
                        currentAmount*=-1.;
                        resultText.setText(numberFormatter.format(currentAmount));
                    }
                }
                if(state==ST_RESULT) {
                    if(resultAmount!=0) {
                        resultAmount*=-1.;
                        resultText.setText(numberFormatter.format(resultAmount));
                    }
                }
                break;
            case R.id.buttonDot:
                onDotClick();
                break;
            case R.id.buttonPercent:
                zeroShift=0;
                if(state==ST_VALUE) {
                    // With a pending operation the percent is taken of the result, so 200 + 10 %
                    // makes the operand 20 and = gives 220. Without one it divides by 100.
                    if(operation==OP_None)
                        currentAmount*=0.01;
                    else
                        currentAmount=resultAmount*currentAmount*0.01;
                    resultText.setText(numberFormatter.format(currentAmount));
                } else if(state==ST_RESULT) {
                    resultAmount*=0.01;
                    resultText.setText(numberFormatter.format(resultAmount));
                }
                break;
            case R.id.buttonMS:
                // Stores whichever value is current. In ST_OPER memory is unchanged and only its
                // label is redrawn.
                if(state==ST_VALUE) {
                    calculatorMemory=currentAmount;
                } else if(state==ST_RESULT) {
                    calculatorMemory=resultAmount;
                }
                if(Math.abs(calculatorMemory)>1e-9)
                    memoText.setText("M "+numberFormatter.format(calculatorMemory));
                else
                    memoText.setText(" ");
                break;

            case R.id.buttonMP:
                if(state==ST_VALUE) {
                    calculatorMemory+=currentAmount;
                } else if(state==ST_RESULT) {
                    calculatorMemory+=resultAmount;
                }
                if(Math.abs(calculatorMemory)>1e-9)
                    memoText.setText("M "+numberFormatter.format(calculatorMemory));
                else
                    memoText.setText(" ");
                break;
            case R.id.buttonMM:
                if(state==ST_VALUE) {
                    calculatorMemory-=currentAmount;
                } else if(state==ST_RESULT) {
                    calculatorMemory-=resultAmount;
                }
                if(Math.abs(calculatorMemory)>1e-9)
                    memoText.setText("M "+numberFormatter.format(calculatorMemory));
                else
                    memoText.setText(" ");
                break;
            // Recall starts a new operand, replacing any typed one with the memory value.
            case R.id.buttonMR:
                setState(ST_VALUE);
                bDot=false;
                currentAmount=calculatorMemory;
                resultText.setText(numberFormatter.format(currentAmount));
                break;
            case R.id.buttonMC:
                calculatorMemory=0.;
                memoText.setText(" ");
                break;
           case R.id.button0:
                addNumber(0);
                break;
            case R.id.button1:
                addNumber(1);
                break;
            case R.id.button2:
                addNumber(2);
                break;
            case R.id.button3:
                addNumber(3);
                break;
            case R.id.button4:
                addNumber(4);
                break;
            case R.id.button5:
                addNumber(5);
                break;
            case R.id.button6:
                addNumber(6);
                break;
            case R.id.button7:
                addNumber(7);
                break;
            case R.id.button8:
                addNumber(8);
                break;
            case R.id.button9:
                addNumber(9);
                break;
            case R.id.buttonUnder:
                zeroShift=0;
                // Reciprocal of the operand or of the result, skipped for zero. A typed operand is
                // then applied, so 2 + 4 then 1/x gives 2.25.
                if(state==ST_VALUE && Math.abs(currentAmount)>0) {
                    currentAmount=1./currentAmount;
                    resultText.setText(numberFormatter.format(currentAmount));
                } else if(state==ST_RESULT && Math.abs(resultAmount)>0) {
                    resultAmount=1./resultAmount;
                    resultText.setText(numberFormatter.format(resultAmount));
                }
                // A typed operand is folded into the result by the pending operation first.
                if(state==ST_VALUE)
                    Calculate();
                setState(ST_RESULT);
                break;
            case R.id.buttonSuper:
                zeroShift=0;
                if(state==ST_VALUE) {
                    // Squaring follows the same steps as the reciprocal: square, fold the operand
                    // in with the pending operation, then show the result.
                    currentAmount*=currentAmount;
                    resultText.setText(numberFormatter.format(currentAmount));
                } else if(state==ST_RESULT) {
                    resultAmount*=resultAmount;
                    resultText.setText(numberFormatter.format(resultAmount));
                }
                if(state==ST_VALUE)
                    Calculate();
                setState(ST_RESULT);
                break;
        }
    }

    /**
     * Starts an operand if needed, so after a result the dot gives "0.".
     */
    void onDotClick() {
        setState(ST_VALUE);
        bDot=true;
        String amount_string=numberFormatter.format(currentAmount);
        // The dot is drawn only if the text does not already show one through a fraction or
        // trailing zeros.
        if(amount_string.indexOf('.')<0 && zeroShift==0)
            resultText.setText(amount_string+".");
    }

    /**
     * Returns the value with the currency ID and ends the screen.
     */
    void OnDoneClick(double value) {
        Intent intent=new Intent();
        intent.putExtra("com.sydeza.finance.currencyID", mCurrencyID);
        // The field, transaction and scheduled-transaction IDs are copied unchanged from the
        // launching Intent, with 0 when absent.
        intent.putExtra("com.sydeza.finance.fieldID", getIntent().getIntExtra("com.sydeza.finance.fieldID", 0));
        intent.putExtra("com.sydeza.finance.Amount", value);
        intent.putExtra("com.sydeza.finance.transactionID", getIntent().getLongExtra("com.sydeza.finance.transactionID", 0));
        intent.putExtra("com.sydeza.finance.scheduleTransactionID", getIntent().getLongExtra("com.sydeza.finance.scheduleTransactionID", 0));
        setResult(RESULT_OK, intent);
        finish();
    }
}
