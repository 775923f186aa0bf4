/*
 * Callback through which a finished background request returns its result string and the class it
 * was given.
 */
package classes;

public interface AsyncResponse {
    void processFinish(String result, Class<?> cls);
}
