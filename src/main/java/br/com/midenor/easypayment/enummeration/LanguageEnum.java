/*
 * Language choices whose toString yields a short code, for example "pt" for PORTUGUESE, instead of
 * the constant name.
 */
package br.com.midenor.easypayment.enummeration;

public enum LanguageEnum {
        PORTUGUESE("pt"),
        ENGLISH("en"),
        SPANISH("sp");

        private String code;
        LanguageEnum(String code){
            this.code = code;
        }

        @Override
        public String toString() {
                return code;
        }
}
