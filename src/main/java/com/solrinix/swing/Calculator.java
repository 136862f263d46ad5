/*
 * A recursive-descent evaluator over one shared cursor, pos. sum handles + and -, product handles
 * * and /, and factor handles unary minus, parentheses and numbers, so * and / bind tighter than +
 * and -. Whitespace is stripped first, and the result is always a Double.
 */
package com.solrinix.swing;

/**
 * 四则运算表达式求值：+ - * /、括号、负号和小数。
 */
public class Calculator {
    private final String expr;
    private int pos;

    private Calculator(String expr) {
        this.expr = expr;
    }

    /**
     * 计算表达式的值。
     * @throws IllegalArgumentException 表达式格式错误时
     */
    public static Number calculate(String expression) {
        // A fresh instance per call, because pos is per-expression state.
        Calculator c = new Calculator(expression.replaceAll("\\s", ""));
        double v = c.sum();
        // Leftover input fails the whole expression; "2)" stops sum at ')' and throws here.
        if (c.pos < c.expr.length())
            throw new IllegalArgumentException(expression);
        return Double.valueOf(v);
    }

    private double sum() {
        double v = product();
        // The loop makes operators left-associative: "8-3-2" gives (8-3)-2 = 3. Division by zero
        // gives Infinity, not an exception.
        while (pos < expr.length()) {
            char ch = expr.charAt(pos);
            if (ch == '+') {
                pos++;
                v += product();
            } else if (ch == '-') {
                pos++;
                v -= product();
            } else
                break;
        }
        return v;
    }

    private double product() {
        double v = factor();
        while (pos < expr.length()) {
            char ch = expr.charAt(pos);
            if (ch == '*') {
                pos++;
                v *= factor();
            } else if (ch == '/') {
                pos++;
                v /= factor();
            } else
                break;
        }
        return v;
    }

    private double factor() {
        if (pos >= expr.length())
            throw new IllegalArgumentException(expr);
        char ch = expr.charAt(pos);
        if (ch == '-') {
            pos++;
            // Unary minus recurses, so "--3" is 3, and it binds tighter than *: "-2*3" is (-2)*3.
            return -factor();
        }
        if (ch == '(') {
            pos++;
            double v = sum();
            if (pos >= expr.length() || expr.charAt(pos) != ')')
                throw new IllegalArgumentException(expr);
            pos++;
            return v;
        }
        int start = pos;
        while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.'))
            pos++;
        // With no digits, as in "2+*3", parseDouble("") throws NumberFormatException, which is an
        // IllegalArgumentException. "1.2.3" fails the same way.
        return Double.parseDouble(expr.substring(start, pos));
    }
}
