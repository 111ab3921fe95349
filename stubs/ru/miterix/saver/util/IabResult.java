/* Stand-in for the In-app Billing helper's ru.miterix.saver.util.IabResult: the result of a billing operation
   (response code 0 is success). */
package ru.miterix.saver.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
