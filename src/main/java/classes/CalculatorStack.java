/*
 * Process-wide stack of strings held by one instance that is created when the class loads. Every
 * method forwards to a `java.util.Stack`, so all callers of `getInstance` share one push and pop
 * state.
 */
package classes;

import android.util.Log;

import java.util.Stack;

public class CalculatorStack {
    private static CalculatorStack calculatorStack = new CalculatorStack();
    /**
     * Static, but assigned only in the private constructor, which runs once for the single
     * instance.
     */
    static Stack<String> stack;

    private CalculatorStack(){
        stack = new Stack<String>();
    }

    public static CalculatorStack getInstance(){
        return calculatorStack;
    }

    public void stackPush(String element) {
        stack.push(element);
    }

    /**
     * Throws `EmptyStackException` on an empty stack, and so does `stackPeek`.
     */
    public String stackPop() {
        return stack.pop();
    }

    public String stackPeek() {
        return stack.peek();
    }

    /**
     * Returns the 1-based distance from the top, so the last pushed element gives 1, or -1 if the
     * element is absent.
     */
    public Integer elementPos(String element) {
        return stack.search(element);
    }

    public Integer getLength() {
        return stack.size();
    }

    public void clearStack(){
        stack.clear();
    }

    public void printStack() {
        Log.i("Stack", "Stack : " + stack);
    }

}
