/*
 * Runs a two-operand calculator and returns its value to the caller as a long count of hundredths.
 * Digit clicks only append to the shared BUILDER. Every other click first passes the text to
 * parseString, which classifies it as empty, one number, a number with an operator, or a full
 * expression, and refreshes OPERAND_A, OPERAND_B and ACTION as a side effect. The click then goes
 * to the process method for that state, which edits the text, evaluates through calculate, or
 * finishes the activity. BUILDER carries the state between clicks, and the operands are re-read
 * from it before each use.
 */
package ru.miterix.saver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * State lives only in fields set up in onCreate, and nothing is read from the Bundle, so a
 * recreated activity starts with empty input.
 */
public class CalculatorActivity extends Activity
{
    // Поля класса
    //
    // Кнопки
    Button B_0,B_1,B_2,B_3,B_4,B_5,B_6,B_7,B_8,B_9,B_plus,B_minus,
        B_multiply,B_divide,B_equals,B_dot,B_ok,B_reset,B_delete;
    // Текстовые поля
    TextView TV_result, TV_info;
    // Операнды выражения
    double OPERAND_A, OPERAND_B;
    // Переменная для хранения кода арифметического действия
    private int ACTION;
    // Коды арифметически действий
    private final int
            ACTION_PLUS = 11,       // + Сложение
            ACTION_MINUS = 12,      // - Вычитание
            ACTION_MULTIPLY = 13,   // * Умножение
            ACTION_DIVIDE = 14;     // / Деление
    // Строка-сборник
    StringBuilder BUILDER;
    // Форматирователь результата, чтобы выдача была
    // структурированной определенным образом
    private DecimalFormat format;
    // Возвращаемое значение
    public static final String CALCULATION_RESULT = "CALCULATION_RESULT";
    // Вспомогатальная константа - содержит константу для запуска
    // калькулятора
    public static final int REQUEST_CALCULATOR = 8542;

    // Константы (применяются для упрощения кода)
    private final int
            EMPTY_VALUE = 18,                   // Если в вычислителе нет никакого выражения
            ONE_VALUE = 19,                     // Если в вычислителе есть только значение (без арифметического дейсвия)
            ONE_VALUE_AND_ACTION = 20,          // Если в вычислителе есть значение и арифметическое действие, но нет
                                                // второго значения
            TWO_VALUES_AND_ACTION = 21;         // Если в вычислителе есть два значения и арифметическое действие

    final String
            SMILE = "O_o",
            DIVIDED_BY_ZERO = ":|";




    @Override
    protected void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(R.layout.activity_calculator);

        TV_result = (TextView) findViewById(R.id.activity_calculator_TextView_result);
        TV_info = (TextView) findViewById(R.id.activity_calculator_TextView_info);

        // All digit buttons share one listener that only appends. Every other button, dot and
        // delete included, goes to the action listener, so what it does depends on the parsed
        // state of the input.
        B_0 = (Button) findViewById(R.id.activity_calculator_button_0);
        B_0.setOnClickListener(onDigitButtonClickedListener);
        B_1 = (Button) findViewById(R.id.activity_calculator_button_1);
        B_1.setOnClickListener(onDigitButtonClickedListener);
        B_2 = (Button) findViewById(R.id.activity_calculator_button_2);
        B_2.setOnClickListener(onDigitButtonClickedListener);
        B_3 = (Button) findViewById(R.id.activity_calculator_button_3);
        B_3.setOnClickListener(onDigitButtonClickedListener);
        B_4 = (Button) findViewById(R.id.activity_calculator_button_4);
        B_4.setOnClickListener(onDigitButtonClickedListener);
        B_5 = (Button) findViewById(R.id.activity_calculator_button_5);
        B_5.setOnClickListener(onDigitButtonClickedListener);
        B_6 = (Button) findViewById(R.id.activity_calculator_button_6);
        B_6.setOnClickListener(onDigitButtonClickedListener);
        B_7 = (Button) findViewById(R.id.activity_calculator_button_7);
        B_7.setOnClickListener(onDigitButtonClickedListener);
        B_8 = (Button) findViewById(R.id.activity_calculator_button_8);
        B_8.setOnClickListener(onDigitButtonClickedListener);
        B_9 = (Button) findViewById(R.id.activity_calculator_button_9);
        B_9.setOnClickListener(onDigitButtonClickedListener);
        B_ok = (Button) findViewById(R.id.activity_calculator_button_ok);
        B_ok.setOnClickListener(onActionButtonClickedListener);
        B_reset = (Button) findViewById(R.id.activity_calculator_button_reset);
        B_reset.setOnClickListener(onActionButtonClickedListener);
        B_plus = (Button) findViewById(R.id.activity_calculator_button_plus);
        B_plus.setOnClickListener(onActionButtonClickedListener);
        B_minus = (Button) findViewById(R.id.activity_calculator_button_minus);
        B_minus.setOnClickListener(onActionButtonClickedListener);
        B_multiply = (Button) findViewById(R.id.activity_calculator_button_multiply);
        B_multiply.setOnClickListener(onActionButtonClickedListener);
        B_divide = (Button) findViewById(R.id.activity_calculator_button_divide);
        B_divide.setOnClickListener(onActionButtonClickedListener);
        B_dot = (Button) findViewById(R.id.activity_calculator_button_dot);
        B_dot.setOnClickListener(onActionButtonClickedListener);
        B_delete = (Button) findViewById(R.id.activity_calculator_button_delete);
        B_delete.setOnClickListener(onActionButtonClickedListener);
        B_equals = (Button) findViewById(R.id.activity_calculator_button_equals);
        B_equals.setOnClickListener(onActionButtonClickedListener);

        // Инициализируем поля

        // Действие
        ACTION = 0;
        //  Операнды
        OPERAND_B = 0; OPERAND_A = 0;
        //  Сборник
        BUILDER = new StringBuilder();
        // Форматирователь
        DecimalFormatSymbols otdelitel = new DecimalFormatSymbols(Locale.getDefault());
        // Double.parseDouble accepts only a dot, so the text written back into BUILDER by equals
        // must use a dot whatever the default locale's separator is.
        otdelitel.setDecimalSeparator('.');
        // The pattern gives at least one integer digit and exactly two decimals: 15 becomes
        // "15.00", 0.5 becomes "0.50" and 1/3 becomes "0.33".
        format = new DecimalFormat("#0.00",otdelitel);
    }

    // Обработчик нажатий по кнопкам действий
    View.OnClickListener onActionButtonClickedListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // parseString runs before any action is handled, so each process method sees operands
            // and ACTION taken from the current text. The four cases cover every value parseString
            // returns.
            switch (parseString(BUILDER.toString())){
                case EMPTY_VALUE:
                    processEmptyValue(v.getId());
                    break;
                case ONE_VALUE:
                    processOneValue(v.getId());
                    break;
                case ONE_VALUE_AND_ACTION:
                    processOneValueAndAction(v.getId());
                    break;
                case TWO_VALUES_AND_ACTION:
                    processTwoValuesAndAction(v.getId());
                    break;
            }
        }
    };
    // Обработчик цифровых кнопок
    View.OnClickListener onDigitButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Digits are appended without checks, so leading zeros stay in the text ("007" parses
            // as 7).
            switch (v.getId()){
                case R.id.activity_calculator_button_0:
                    BUILDER.append('0');
                    break;
                case R.id.activity_calculator_button_1:
                    BUILDER.append('1');
                    break;
                case R.id.activity_calculator_button_2:
                    BUILDER.append('2');
                    break;
                case R.id.activity_calculator_button_3:
                    BUILDER.append('3');
                    break;
                case R.id.activity_calculator_button_4:
                    BUILDER.append('4');
                    break;
                case R.id.activity_calculator_button_5:
                    BUILDER.append('5');
                    break;
                case R.id.activity_calculator_button_6:
                    BUILDER.append('6');
                    break;
                case R.id.activity_calculator_button_7:
                    BUILDER.append('7');
                    break;
                case R.id.activity_calculator_button_8:
                    BUILDER.append('8');
                    break;
                case R.id.activity_calculator_button_9:
                    BUILDER.append('9');
                    break;
            }
            TV_result.setText(BUILDER.toString());
        }
    };

    /**
     * On empty input only ok has an effect. It closes with RESULT_CANCELED and no extra.
     */
    private void processEmptyValue(int id){
        switch (id){
            case R.id.activity_calculator_button_ok:
                // Выходим без записи результата
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Handles text that is one number, possibly with a leading minus or a trailing dot. Operator
     * buttons append their sign, so "12" then + gives "12+", and "12." then + gives "12.+", which
     * still parses because Double.parseDouble accepts a trailing dot. Equals has no case here and
     * does nothing.
     */
    private void processOneValue(int id){
        switch (id){
            case R.id.activity_calculator_button_multiply:
                BUILDER.append("*");
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_divide:
                BUILDER.append("/");
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_plus:
                BUILDER.append("+");
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_minus:
                BUILDER.append("-");
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_dot:
                // Вводим точку только в том случае, если ее нет в выражении
                if (!BUILDER.toString().contains(".")) {
                    BUILDER.append('.');
                }
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_delete:
                // ONE_VALUE implies the text is not empty, so there is always a last character to
                // delete.
                BUILDER.deleteCharAt(BUILDER.length()-1);
                // Без цифр минус числом не является: стираем и его
                if (BUILDER.toString().equals("-")) BUILDER.setLength(0);
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_ok:
                Intent it = new Intent();
                // OPERAND_A was just parsed by parseString. It is sent in hundredths, rounded, so
                // 2.3 becomes 230.
                it.putExtra(CALCULATION_RESULT,Math.round(OPERAND_A * 100));
                setResult(RESULT_OK,it);
                finish();
                break;
            case R.id.activity_calculator_button_reset:
                // Стираем ввод
                BUILDER = new StringBuilder();
                // Only the text is cleared. OPERAND_A, OPERAND_B and ACTION keep their values
                // until the next action click re-parses and overwrites them before they are read.
                TV_result.setText(BUILDER.toString());
                TV_info.setText(BUILDER.toString());
                break;
        }
    }

    /**
     * Handles text that ends in an operator, such as "12+". Another operator replaces the last
     * character instead of appending, so "12+" then * gives "12*". Dot and equals have no case
     * here, so the second operand must start with a digit.
     */
    private void processOneValueAndAction(int id){
        switch (id){
            case R.id.activity_calculator_button_multiply:
                BUILDER.setCharAt(BUILDER.length()-1,'*');
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_divide:
                BUILDER.setCharAt(BUILDER.length()-1,'/');
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_plus:
                BUILDER.setCharAt(BUILDER.length()-1,'+');
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_minus:
                BUILDER.setCharAt(BUILDER.length()-1,'-');
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_delete:
                // Removing the trailing operator returns to a one-number state: "12+" becomes
                // "12".
                BUILDER.deleteCharAt(BUILDER.length()-1);
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_reset:
                // Стираем ввод
                BUILDER = new StringBuilder();
                TV_result.setText(BUILDER.toString());
                TV_info.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_ok:
                Intent it = new Intent();
                // OPERAND_A holds the number before the operator, so "12+" then ok sends 1200 and
                // the operator is dropped.
                it.putExtra(CALCULATION_RESULT,Math.round(OPERAND_A * 100));
                setResult(RESULT_OK,it);
                finish();
                break;
        }
    }
    /**
     * State is a full expression. An operator button first evaluates it and then continues with
     * the result as the new first operand: "12+3" then * gives "15.0*", because the plain form of
     * the double keeps the ".0". The plain form has no exponent, so 1/10000 then + gives "0.00010+".
     */
    private void processTwoValuesAndAction(int id){
        switch (id){
            case R.id.activity_calculator_button_plus:
                BUILDER = new StringBuilder(BigDecimal.valueOf(calculate()).toPlainString());
                BUILDER.append('+');
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_minus:
                BUILDER = new StringBuilder(BigDecimal.valueOf(calculate()).toPlainString());
                BUILDER.append('-');
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_multiply:
                BUILDER = new StringBuilder(BigDecimal.valueOf(calculate()).toPlainString());
                BUILDER.append('*');
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_divide:
                BUILDER = new StringBuilder(BigDecimal.valueOf(calculate()).toPlainString());
                BUILDER.append('/');
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_reset:
                // Стираем ввод
                BUILDER = new StringBuilder();
                TV_result.setText(BUILDER.toString());
                TV_info.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_equals:
                // Equals replaces the text with the formatted result: "12+3" gives "15.00" and
                // "2-5" gives "-3.00". That text parses back as one number, because a minus at
                // index 0 counts as a sign, so work can continue from it.
                BUILDER = new StringBuilder(format.format(calculate()));
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_dot:
                // Same scan as in parseString. index ends on the first operator past position 0,
                // so only the second operand is checked for a dot: "1.5+2" then dot gives
                // "1.5+2.", while "1.5+2.5" stays as it is.
                int index = -1;
                for (int i = 0; i < BUILDER.length(); i++) {
                    // Перебираем строку посимвольно
                    index = i;
                    boolean R = ((BUILDER.charAt(i) == '+') | (BUILDER.charAt(i) == '-') |
                            (BUILDER.charAt(i) == '*') | (BUILDER.charAt(i) == '/')) & (i != 0);
                    if (R) break;
                }
                if (!BUILDER.substring(index + 1).contains(".")) {
                    // Если нет точки, то
                    BUILDER.append('.');
                }
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_delete:
                // Deleting the last character of the second operand can leave "12+", which the
                // next click parses as a number with an operator.
                BUILDER.deleteCharAt(BUILDER.length() - 1);
                TV_result.setText(BUILDER.toString());
                break;
            case R.id.activity_calculator_button_ok:
                // Получаем результат
                double result = calculate();
                // Записываем в Интент
                Intent it = new Intent();
                // The expression is evaluated here directly, so equals is not needed first: "12+3"
                // then ok sends 1500.
                it.putExtra(CALCULATION_RESULT,Math.round(result * 100));
                setResult(RESULT_OK,it);
                finish();
                break;
        }
    }
    /**
     * Applies ACTION to OPERAND_A and OPERAND_B as last set by parseString. It is only called from
     * processTwoValuesAndAction, after the listener has parsed the current text. An ACTION with no
     * matching case returns 0.
     */
    private double calculate(){
        //
        // Возвращает результат выражения, разобранного из BUILDER
        //
        double X = 0;
        switch (ACTION){ // Выполняем соответствующее действие
            case ACTION_PLUS:
                X = OPERAND_A + OPERAND_B;break;
            case ACTION_MINUS:
                X = OPERAND_A - OPERAND_B;break;
            case ACTION_MULTIPLY:
                X = OPERAND_A * OPERAND_B;break;
            case ACTION_DIVIDE:
                if (OPERAND_B == 0) {
                    // Нельзя выполнять деление на ноль. Выходим, выдав
                    // соответствующее сообщение
                    Toast.makeText(this, getString(R.string.toast_divided_by_zero),Toast.LENGTH_LONG).show();
                    // finish only asks the activity to close. Control still leaves the switch with
                    // X at 0, so the caller goes on with 0 and still updates the text or sets its
                    // result.
                    finish();
                } else {
                    X = OPERAND_A / OPERAND_B;
                    break;
                }
        }
        return X;
    }
    /**
     * Classifies the text and, as a side effect, stores the numbers it finds in OPERAND_A and
     * OPERAND_B; for a full expression it also sets ACTION and the TV_info line. It reads the
     * numbers from BUILDER rather than from its argument, and each shown call passes
     * BUILDER.toString(), so both hold the same text.
     */
    private int parseString(String string){
        if (string.length() == 0){
            // Пустое значение
            return EMPTY_VALUE;
        } else if ((!string.contains("+")) &
                (string.lastIndexOf('-') <= 0) &    // a minus at index 0 is the sign of the number
                (!string.contains("*")) &
                (!string.contains("/"))){
            // Здесь только одно число
            OPERAND_A = Double.parseDouble(BUILDER.toString());
            return ONE_VALUE;
        } else {
            // В переменной index будем хранить индекс знака действия.
            // Первый символ строки знаком действия не считается
            // (он может быть минусом отрицательного числа)
            int index = -1;
            // Example "-5-2": at i=0 the minus is skipped as a sign, i=1 is a digit, and the minus
            // at i=2 breaks the loop. So index=2, OPERAND_A=-5 and OPERAND_B=2.
            for (int i = 0; i < string.length(); i++){
                // Перебираем строку посимвольно
                index = i;
                boolean R = ((string.charAt(i) == '+') | (string.charAt(i) == '-') |
                        (string.charAt(i) == '*') | (string.charAt(i) == '/')) & (i != 0);
                if (R) break;
                // Как только находим действие, так сразу -
                // выходим из цикла. Теперь в index находится
                // индекс операции (или последнего символа, если знак не найден).
            }

            // Если после знака ничего нет, то запоминаем только первый операнд
            if (index == string.length() - 1){
                // Записываем первое значение
                OPERAND_A = Double.parseDouble(BUILDER.substring(0, index));
                // For "12+" the index 2 is the last position, so only OPERAND_A=12 is stored and
                // ACTION keeps its earlier value.
                return ONE_VALUE_AND_ACTION;
            } else {
                // Записываем первое значение
                OPERAND_A = Double.parseDouble(BUILDER.substring(0, index));
                // Записываем второе значение
                OPERAND_B = Double.parseDouble(BUILDER.substring(index + 1));
                // Запоминаем действие
                if (BUILDER.charAt(index) == '+') ACTION = ACTION_PLUS;
                // ACTION is set only in this branch, so calculate works with the operator of the
                // expression just parsed. TV_info then shows, for example, "12.00 + 3.00".
                if (BUILDER.charAt(index) == '-') ACTION = ACTION_MINUS;
                if (BUILDER.charAt(index) == '*') ACTION = ACTION_MULTIPLY;
                if (BUILDER.charAt(index) == '/') ACTION = ACTION_DIVIDE;
                // Выводим выражение в TV_info
                TV_info.setText(format.format(OPERAND_A) + " " + BUILDER.charAt(index) + " " +
                        format.format(OPERAND_B));
                // Возвращаем признак того, что все отлично
                return TWO_VALUES_AND_ACTION;
            }
        }
    }


}
