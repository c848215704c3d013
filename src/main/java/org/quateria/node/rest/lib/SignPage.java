/*
 * Mutable holder for two int values, size and sign, each zero until set.
 */
package org.quateria.node.rest.lib;

public class SignPage {

    private int size;
    private int sign;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public int getSign() {
        return sign;
    }
}
