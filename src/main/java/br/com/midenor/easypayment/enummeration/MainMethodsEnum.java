package br.com.midenor.easypayment.enummeration;

/**
 * # MainMethodsEnum
 * Responsavel por definir as enumerations dos principais metodos da api
 */
public enum MainMethodsEnum {
    /**
     * The START_ constants name whole API operations. GET_CARD through FINISH_CHIP name single
     * steps of the pinpad session, as their comments show.
     */
    START_TRANSACTION, // Para iniciar a transacao
    START_SEND_RECEIPT, // Para enviar comprovantes via email ou sms
    START_CANCELLATION, // Para cancelar a transacao
    START_VALID_CARD, // Para dizer que o cartao e valido
    START_GET_AMOUNT, // Para recuperar a pesquisa de vendas
    START_INITIALIZATION, // Para inicializar
    START_LOAD_PRODUCTS, // Para carregar os produtos
    START_TYPED_TRANSACTION, // Para iniciar a transacao com o cartao digitado na tela
    START_SPLIT_TRANSACTION, // Para iniciar a transacao com split de forma de pagamento ou de valor
    GET_CARD, // Para recuperar o cartao do pinpad
    CREATE_PIN_PAD_CONNECTION, // Para iniciar a comunicao com a PINPAD
    GO_ON_CHIP,// Para comunicar com a PINPAD
    GET_TERMINAL_INFO,// Para recuperar as informacoes do terminal
    GET_PIN,// Para recuperar a senha digitada na PINPAD
    LOAD_TABLE, //Para carregar as tabelas da empresa na PINPAD
    ABORT, // Para aborta qualquer acao em andamento
    SHOW_MESSAGE, // PArea mostrar qualquer mensagem no display
    FINISH_CONNECTION, // Para finalizar a conexao
    FINISH_CHIP // Para finalizar a comunicacao com o chip
}
