/*
 * Fixed set of RSA key lengths, each carrying its bit count.
 */
package cz.drabevex.libs.crypto;

public enum RSAKeySize {

    RSA_1024(1024), RSA_2048(2048), RSA_3072(3072), RSA_4096(4096);

    private final int size;

    RSAKeySize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
