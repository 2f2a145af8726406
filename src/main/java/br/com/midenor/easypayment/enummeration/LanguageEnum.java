package br.com.midenor.easypayment.enummeration;

public enum LanguageEnum {
        PORTUGUESE("pt"),
        ENGLISH("en"),
        SPANISH("sp");

        private String ab;
        LanguageEnum(String ab){
            this.ab = ab;
        }

        /**
         * Returns the short code, e.g. PORTUGUESE gives "pt".
         */
        @Override
        public String toString() {
                return ab;
        }
}
