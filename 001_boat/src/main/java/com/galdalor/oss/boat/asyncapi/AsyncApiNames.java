package com.galdalor.oss.boat.asyncapi;

/**
 * Names derived from AsyncAPI names.
 */
final class AsyncApiNames {

    private AsyncApiNames() {
    }

    /**
     * A message name as a type name: the words between anything that is not a letter or digit,
     * each capitalised, camel humps kept. "order-created", "order created" and "orderCreated" all
     * give "OrderCreated".
     */
    static String toTypeName(String name) {
        StringBuilder type = new StringBuilder();
        for (String word : name.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                type.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return type.toString();
    }
}
