/*
 * Prompts shown to the user during card handling, each holding Portuguese text that toString
 * returns in place of the constant name.
 */
package br.com.midenor.easypayment.enummeration;

/**
 *  #ENUM
 *      Enumeracao de solicitacao de uma acao do usuario
 *
 */
public enum UserInteractionEnum {
    CVV_REQUESTED("Digite o CVV"),
    CARD_NUMBER_CONFIRMATION("Ultimos quatro digitos do cartao"),
    INSERT_CARD("Insira ou passe o cartão"),
    CARD_INSERTED("Processando..."),
    CHIP_CARD("Cartão com chip inserido"),
    STRIPE_CARD("Cartao com tarja passado"),
    REMOVE_CARD("Remova o cartão"),
    WAIT_RESPONSE("Processando..."),
    CARD_NUMBER("Digite o numero do cartao"),
    CARD_EXPIRATION_DATE("Digite o numero de expiracao"),
    INSERT_PASSWORD("Digite a senha"),
    CHOOSE_PRODUCT("Escolha uma opcao") ,
    SWIPE_CARD ("Passe o cartao"),
    SHOW_MESSAGE("Exiba a mensagem para o usuário"),
    SELECT_APPLICATION("Selecione uma aplicacao"),
    SELECT_INSTALLMENT("Selecione uma parcela"),
    SELECT_INTEREST_INSTALLMENT("Selecione uma parcela");

    private final String description;
    UserInteractionEnum(String description){
        this.description  = description;
    }

    /**
     * CARD_INSERTED and WAIT_RESPONSE return the same text, as do SELECT_INSTALLMENT and
     * SELECT_INTEREST_INSTALLMENT, so compare constants, not strings, to tell them apart.
     */
    @Override
    public String toString() {
        return description;
    }

}
