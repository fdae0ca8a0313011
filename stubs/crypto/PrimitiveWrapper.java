// Stand-in for the crypto library's primitive wrapper interface: combines a keyset into one primitive.
package crypto;

import common.KeysetWrapper;

public interface PrimitiveWrapper {
    Object wrap(KeysetWrapper keysetWrapper);

    Class getPrimitiveClass();

    Class getInputPrimitiveClass();
}
