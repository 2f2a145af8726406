/*
 * Defines the fixed set of payment-service error results, each carrying a preformatted two-part
 * display message built once when the enum is initialised. Two static parsers turn integer status
 * codes from two separate sources into constants: parseErrorTKKP for one code table and
 * parseErrorBc for another. Both return INVALID_ERROR for any code they do not list. The same
 * number can mean different things in the two tables, so callers must pick the parser that matches
 * where the code came from. toString() returns the built message, and toString(Locale) returns an
 * English text where one exists, falling back to that message otherwise.
 */
package br.com.midenor.easypayment.enummeration;

import br.com.midenor.easypayment.util.CString;

import java.util.Locale;

/**
 * Each constant passes a first and a second message part; either part may be empty, as in
 * NO_ERROR. Several constants share identical text, for example the run of PP_ entries that all
 * read "Erro pinpad", so toString() output alone cannot tell them apart. Use name() or identity
 * comparison when the exact constant matters.
 */
public enum ServiceErrorEnum {

    /**
     * Both parsers return this for any code outside their tables, so it stands for "code not
     * recognised" rather than for a specific failure.
     */
    INVALID_ERROR("Erro", "desconhecido"),
    /**
     * Both parsers map code 0 to this constant, and its second part is empty.
     */
    NO_ERROR("Nenhum erro",""),
    INVALID_PARAMETER("Parametro", "invalido"),
    TABLE_EXPIRED("Tabelas","expiradas"),
    USER_CANCEL("Operacao","cancelada"),
    PORT_ALREADY_OPEN("Porta ja aberta", ""),
    PORT_NOT_OPEN("Porta nao aberta", ""),


    TABLE_ERROR("Erro nas", "tabelas"),
    TIME_OUT("Tempo esgotado", ""),
    CARD_DUMP("Cartao com erro", "ou mal inserido"),
    PORT_OPEN_ERROR("Erro na abertura","da porta"),
    CARD_BLOCKED("Cartao bloqueado",""),
    CARD_EXPIRED("Cartao expirado",""),
    TABLE_ALREADY_UPDATE("Tabelas ja", "atualizadas"),
    FALLBACK_ERROR("Cartao invalido", ""),

    INCIALIZATION_ERROR("Erro na","inicializacao"),
    SOCKET_CREATION_FAIL("Falha no", "socket"),
    MESSAGE_NOT_SENT("Mensagem nao", "enviada"),
    MESSAGE_NOT_RECEIVED("Mensagem nao", "recebida"),
    GET_CARD_ERROR("Erro na leitura", "do cartao"),
    /**
     * Shares its display text with GET_CARD_ERROR, so the two differ only by constant identity and
     * by their English texts in toString(Locale).
     */
    GO_ON_CHIP_ERROR("Erro na leitura", "do cartao"),
    GET_PIN("Erro na senha", ""),
    SEND_TRANSACTION("Falha de conexao","com o host"),
    INVALID_CARD("Cartao invalido",""),
    WITH_OUT_PERMISSION("Cartao invalido",""),
    SAVE_TRANSACTION_ERROR("Erro no", "armazenamento"),
    INTERRUPTION_ERROR("Interrupcao", ""),
    EXECUTION_ERROR("Erro de execucao",""),
    SEND_CANCELLATION("Falha de conexao","com o host"),
    NULL_SERVICE("Nenhum servico","selecionado"),
    SEND_SMS("Falha de conexao","com o host"),
    ACQUIRE_ERROR("Transa\u00e7\u00e3o negada",""),
    INVALIDPROTOCOL("Protolo invalido",""),
    CONFIRMTIMEOUT("Tempo esgotado",""),
    UNKNOWNSERVICE("Servico", "desconhecido"),
    INVALIDREGISTER("Codigo de","registro errado"),
    UNKNOWNCLIENT("Cliente", "desconhecido"),
    UNKNOWN("Erro","desconhecido"),
    CLIENTINVALIDREGISTER("Numero de","registro errado"),
    SEND_REPORT_REQUEST("Falha de conexao","com o host"),
    TERMINAL_CONNECTION("Falha de conexao","com o terminal"),

    DENIED_BY_CARD("Transacao negada","pelo cartao"),
    DENIED_BY_HOST("Transacao negada","pelo host"),
    INVALID_PAN("Cartao invalido",""),

    TRANSACTION_ERROR("Transacao negada",""),
    UNKNOWN_SERVICE_XML("Servi\u00e7o inv\u00e1lido", "para requisicao"),
    GATEWAY_COMMUNICATION("Erro de conexao","com o gateway"),
    INVALID_KEY("Chave inv\u00e1lida",""),
    NO_PRODUCTS("Nenhum produto",""),
    PRODUCT_ERROR("Erro na selecao","de produtos"),
    VERIFY_PRODUCTS_ERROR("Erro ao validar","os produtos"),
    CVV_PERMISSION("Cvv invalido",""),
    INVALID_MODE("Modo invalido",""),
    INVALID_AMOUNT("Valor invalido",""),
    INVALID_INSTALMENTS("Numero de parcel", "invalidos"),
    CARD_CHIP(" Use CHIP para "," esta transa\u00e7\u00e3o"),
    NO_TLV_DATA("Nenhum dado tlv", "encontrado"),
    /**
     * From here through PP_INTERR, parseErrorBc codes 17, 18, 21, 22, 31 to 34 and 40 all produce
     * this same text. Only the constant tells which code was received.
     */
    PP_INVMODEL("Erro pinpad",""),
    PP_NOFUNC("Erro pinpad",""),
    PP_TABERR("Erro pinpad",""),
    PP_NOAPPLIC("Erro pinpad",""),
    PP_COMMERR("Erro pinpad",""),
    PP_UNKNOWNSTAT("Erro pinpad",""),
    PP_RSPERR("Erro pinpad",""),
    PP_COMMTOUT("Erro pinpad",""),
    PP_INTERR("Erro pinpad",""),
    PP_MCDATAERR("Erro de leitura","tente novamente"),
    /**
     * parseErrorBc returns this for code 42, and the bracketed number in the text matches that
     * code. The same number 42 in parseErrorTKKP yields NONE_RATE instead.
     */
    PP_ERRPIN("Erro pinpad [42]",""),
    PP_NOCARD("Cartao removido",""),
    PP_PINBUSY("PinPad ocupado",""),
    PP_CARDNAUTH("Cartao invalido",""),
    PP_NOBALANCE("Saldo insufic.","no moedeiro"),
    PP_LIMITEXC("Excede o limite","por transacao"),
    PP_CARDNOTEFFECT("Cartao nao","efetivo"),
    PP_VCINVCURR("Cartao possui","moeda invalida"),
    PP_CTLSSMULTIPLE("Mais de","um cartao"),
    PP_CTLSSCOMMERR("Erro de comunica","com o cartao"),
    PP_CTLSSINVALIDAT("Cart. invalidado","use chip/tarja"),
    PP_CTLSSPROBLEMS("Cartao invalido","use chip/tarja"),
    PP_CTLSSAPPNAV("Modo invalido","use chip/tarja"),
    PP_CTLSSAPPNAUT("Nao aceito","use chip/tarja"),
    CARD_INVALIDATED("Cartao","invalidado"),
    INVALID_INSTALMENTS_RANGE("Valor","invalido"),
    PP_CARDAPPNAUT("CARTAO","NAO ACEITO"),
    PP_CARDAPPNAV("Modo invalido","passe o cartao"),
    PP_ERRCARD("Cartao com erro","ou mal inserido"),
    TRANSACTION_ALREADY_CANCELED("Transacao","ja cancelada"),
    /**
     * parseErrorTKKP returns this for code 4, and the number shown in parentheses in its text
     * matches that code.
     */
    BD_ERROR("Erro interno(04)",""),
    /**
     * This constant and every one declared after it have no case in toString(Locale). For them
     * that method skips the switch and returns the default display message whatever the locale,
     * and it never reads the locale.
     */
    NO_ASSOCIATED("Terminal n\u00e3o","associado"),
    MULTIPLI_ASSOCIATED("Terminal com","multiplas associac"),
    NONE_STATUS("Nenhum status", "cadastrado"),
    USER_BLOCK("Comerciante", "bloqueado"),
    USER_INCOMPLETE("Cadastro", "incompleto"),
    CONFIRMATION_ERROR("Falha na", "confirmacao"),
    NONE_TRANSACTION("Nenhuma transac.", "encontrada"),
    NONE_APP_FOUND("Nenhum app", "encontrado"),
    NONE_RATE("Nenhuma taxa", "relacionada"),
    NO_CONTRACT("Nenhum contrato", "relacionado"),
    VALUE_EXCEED("Valor por ", "compra excedido"),
    LIMIT_EXCEED("Limite diario", "excedido"),
    TRANSACTION_NOT_FOUND("Transacao", "nao encontrada"),
    TERMINAL_BLOCKED("Terminal", "bloqueado"),
    SERVICE_NOT_REGISTER("Servico nao", "registrado"),
    INVALID_CARD_NUMBER("Numero de", "cartao invalido"),
    ENCRYPT_ERROR("Erro na", "transacao"),
    SPLIT_PERMISSION_ERROR("Split nao", "permitido");

    /**
     * Built once per constant in the constructor and never reassigned. Every call to toString()
     * returns this same instance.
     */
    private final String messageToDisplay;

    /**
     * Runs once for each constant during enum class initialisation. Each part goes through
     * CString.centerBcMessage separately and the two results are joined in order, first part then
     * second, with nothing between them. An exception thrown there would fail initialisation of
     * the whole enum.
     */
    ServiceErrorEnum(String firstPartPrint, String secondPartPrint){
        this.messageToDisplay = CString.centerBcMessage(firstPartPrint) + CString.centerBcMessage(secondPartPrint);
    }

    /**
     * Maps a status code from the TKKP table to a constant by direct switch lookup with no range
     * checks. Several codes share a target: 1 and 11 give UNKNOWN, 15 and 202 give
     * TABLE_ALREADY_UPDATE, 18 and 703 give TRANSACTION_ALREADY_CANCELED, 24 and 42 give
     * NONE_RATE, 25 and 43 give NO_CONTRACT, and 16 and 45 give CONFIRMATION_ERROR. Because of
     * this, the original code cannot be recovered from the result.
     */
    public static ServiceErrorEnum parseErrorTKKP(int errorCode){
        switch (errorCode){
            // Code 0 is the only value here that yields NO_ERROR. Callers can test the result
            // against NO_ERROR to detect success.
            case 0:
                return NO_ERROR;
            case 1:
            // Code 11 in this table means UNKNOWN, while parseErrorBc maps the same number to
            // INVALID_PARAMETER.
            case 11:
                return UNKNOWN;
            case 202: //Tk
                // Same result as code 15 below, so 202 and 15 cannot be told apart once parsed.
                return TABLE_ALREADY_UPDATE;
            case 2: //Tk
                return CONFIRMTIMEOUT;
            case 3: //Tk
                return UNKNOWNSERVICE;
            case 4: //Tk
                return BD_ERROR;
            case 5: //Tk
                return CLIENTINVALIDREGISTER;
            case 6: //Tk
                return NO_ASSOCIATED;
            case 7: //Tk
                return MULTIPLI_ASSOCIATED;
            // Same result as code 18 below. Case order inside a switch does not affect which label
            // matches.
            case 703:
                return TRANSACTION_ALREADY_CANCELED;
            case 8: //Tk
                return INVALIDREGISTER;
            case 9: //Tk
                return NONE_STATUS;
            case 13://Tk
                return USER_BLOCK;
            case 14://Tk
                return USER_INCOMPLETE;
            case 15://Tk
                return TABLE_ALREADY_UPDATE;
            case 16://Tk
                return CONFIRMATION_ERROR;
            case 17:
                return NONE_TRANSACTION;
            case 18:
                return TRANSACTION_ALREADY_CANCELED;
            case 21://Tk Parser
                return NONE_APP_FOUND;
            case 22:
                return SEND_SMS;
            case 24: //Tk
                return NONE_RATE;
            case 25: //Tk
                return NO_CONTRACT;
            case 26: //Tk
                return ACQUIRE_ERROR;
            case 27: //Tk
                return VALUE_EXCEED;
            case 28: //Tk
                return LIMIT_EXCEED;
            case 29:
                return TRANSACTION_NOT_FOUND;
            // Codes 42 to 46 form a second block. 42, 43 and 45 repeat the results of 24, 25 and
            // 16, while 44 and 46 add TERMINAL_BLOCKED and SERVICE_NOT_REGISTER.
            case 42:
                return NONE_RATE;
            case 43:
                return NO_CONTRACT;
            case 44:
                return TERMINAL_BLOCKED;
            case 45:
                return CONFIRMATION_ERROR;
            case 46:
                return SERVICE_NOT_REGISTER;
            // Every code not listed, including negative values and gaps such as 10, 12, 19, 20 and
            // 23, ends here. Example: parseErrorTKKP(10) returns INVALID_ERROR.
            default:
                return INVALID_ERROR;
        }
    }

    /**
     * Maps a status code from the Bc table to a constant. Its codes fall in bands: 11 to 18, 20 to
     * 22, 30 to 34, 40 to 44, 60 to 76 and 80 to 85. Any number in the gaps between bands, such as
     * 19, 23 to 29 or 35 to 39, gets INVALID_ERROR. Example: parseErrorBc(25) returns
     * INVALID_ERROR, while parseErrorBc(22) returns PP_NOAPPLIC.
     */
    public static ServiceErrorEnum parseErrorBc(int code) {
         switch (code){
             case 0:
                 return NO_ERROR;
             // Code 11 here means INVALID_PARAMETER, not UNKNOWN as in parseErrorTKKP, so a code
             // must be parsed with the parser for its source.
             case 11:
                 return INVALID_PARAMETER;
             case 12:
                 return TIME_OUT;
             case 13:
                 return USER_CANCEL;
             case 14:
                 return PORT_ALREADY_OPEN;
             case 15:
                 return PORT_NOT_OPEN;
             case 16:
                 return EXECUTION_ERROR;
             case 17:
                 // Codes 17 and 18, and later 21, 22, 31 to 34 and 40, map to PP_ constants whose
                 // display text is the same generic pinpad message.
                 return PP_INVMODEL;
             case 18:
                 return PP_NOFUNC;

             case 20:
                 return TABLE_EXPIRED;
             case 21:
                 return PP_TABERR;
             case 22:
                 return PP_NOAPPLIC;

             case 30:
                 return PORT_OPEN_ERROR;
             case 31:
                 return PP_COMMERR;
             case 32:
                 return PP_UNKNOWNSTAT;
             case 33:
                 return PP_RSPERR;
             case 34:
                 return PP_COMMTOUT;

             case 40:
                 return PP_INTERR;
             case 41:
                 return PP_MCDATAERR;
             case 42:
                 return PP_ERRPIN;
             case 43:
                 return PP_NOCARD;
             case 44:
                 return PP_PINBUSY;

             // Codes 60 and 61 yield CARD_DUMP and PP_ERRCARD, two constants with identical
             // display text.
             case 60:
                 return CARD_DUMP;
             case 61:
                 return PP_ERRCARD;
             case 62:
             // Four distinct codes, 62, 66, 68 and 69, collapse into INVALID_CARD, so which of
             // them occurred is lost after parsing.
             case 66:
             case 68:
             case 69:
                 return INVALID_CARD;
             case 63:
                 return CARD_BLOCKED;
             case 64:
                 return PP_CARDNAUTH;
             case 65:
                 return CARD_EXPIRED;
             case 67:
                 return CARD_INVALIDATED;
             // Codes 70 to 76 are each mapped one to one. Code 76 is the last in this band, and 77
             // to 79 fall to the default.
             case 70:
                 return PP_CARDAPPNAV;

             case 71:
                 return PP_CARDAPPNAUT;

             case 72:
                 return PP_NOBALANCE;

             case 73:
                 return PP_LIMITEXC;

             case 74:
                 return PP_CARDNOTEFFECT;
             case 75:
                 return PP_VCINVCURR;

             case 76:
                 return FALLBACK_ERROR;

             // Codes 80 to 85 map one to one onto the PP_CTLSS constants, in declaration order.
             case 80:
                 return PP_CTLSSMULTIPLE;

             case 81:
                 return PP_CTLSSCOMMERR;

             case 82:
                 return PP_CTLSSINVALIDAT;

             case 83:
                 return PP_CTLSSPROBLEMS;

             case 84:
                 return PP_CTLSSAPPNAV;

             case 85:
                 return PP_CTLSSAPPNAUT;
             // Anything outside the listed bands, including negative numbers and values such as 19
             // or 86, returns INVALID_ERROR rather than null, so callers never receive null from
             // this method.
             default:
                 return INVALID_ERROR;
         }
    }

    /**
     * Returns the concatenated message built in the constructor, which is also the fallback of
     * toString(Locale). String concatenation or logging of a constant therefore shows this message
     * rather than the constant name.
     */
    @Override
    public String toString(){
        return this.messageToDisplay;
    }

    /**
     * Chooses an English text for Locale.ENGLISH, an empty string for a locale equal to
     * LanguageEnum.SPANISH, and otherwise the default message. A null locale throws
     * NullPointerException at the first equals call for any constant that has a case. Constants
     * without a case return the default text without touching the locale.
     */
    public String toString(Locale locale){
        // No case ends with break or an else branch. For a locale that is neither English nor
        // Spanish, control falls through every following case, each of which fails the same two
        // tests, until it reaches the final return toString(). Example: NO_ERROR with
        // Locale.FRENCH skips every branch and returns the default message.
        switch (this) {
            case INVALID_ERROR:
                // Locale.equals compares language, country and variant exactly. Locale.ENGLISH
                // therefore matches only a bare English locale; Locale.US has a country set, fails
                // this test, and ends at the default message.
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    // Every Spanish branch in this switch returns an empty string, never the
                    // default message, so callers must handle an empty result for that locale.
                    return "";
                }
            case NO_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "No error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALID_PARAMETER:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid parameter";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case TABLE_EXPIRED:
                if(locale.equals(Locale.ENGLISH)){
                    return "table expired";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case USER_CANCEL:
                if(locale.equals(Locale.ENGLISH)){
                    return "operation cancelled";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PORT_ALREADY_OPEN:
                if(locale.equals(Locale.ENGLISH)){
                    return "port already open";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PORT_NOT_OPEN:
                if(locale.equals(Locale.ENGLISH)){
                    return "port not opened";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case TABLE_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Table error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case TIME_OUT:
                if(locale.equals(Locale.ENGLISH)){
                    return "Time out";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            // CARD_DUMP shares its English text with INVALID_CARD, just as its default text
            // matches PP_ERRCARD.
            case CARD_DUMP:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid card";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PORT_OPEN_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Port open error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case CARD_BLOCKED:
                if(locale.equals(Locale.ENGLISH)){
                    return "Blocked card";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case CARD_EXPIRED:
                if(locale.equals(Locale.ENGLISH)){
                    return "Card date expired";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case TABLE_ALREADY_UPDATE:
                if(locale.equals(Locale.ENGLISH)){
                    return "Table already update";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            // The English text here asks for the card to be swiped, while the default text for the
            // same constant reads only as an invalid card.
            case FALLBACK_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Read error, swipe card please";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INCIALIZATION_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Initialization error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case SOCKET_CREATION_FAIL:
                if(locale.equals(Locale.ENGLISH)){
                    return "Socket creation failed";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case MESSAGE_NOT_SENT:
                if(locale.equals(Locale.ENGLISH)){
                    return "Message not sent";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case MESSAGE_NOT_RECEIVED:
                if(locale.equals(Locale.ENGLISH)){
                    return "Message not received";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case GET_CARD_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Read card error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case GO_ON_CHIP_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Go on chip error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case GET_PIN:
                if(locale.equals(Locale.ENGLISH)){
                    return "Get pin error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case SEND_TRANSACTION:
                if(locale.equals(Locale.ENGLISH)){
                    return "Host communication fail";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALID_CARD:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid card";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case WITH_OUT_PERMISSION:
                if(locale.equals(Locale.ENGLISH)){
                    return "With out permission";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case SAVE_TRANSACTION_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Save transaction error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INTERRUPTION_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Interruption Error ";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case EXECUTION_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Execution error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case SEND_CANCELLATION:
                if(locale.equals(Locale.ENGLISH)){
                    return "Send cancellation error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case NULL_SERVICE:
                if(locale.equals(Locale.ENGLISH)){
                    return "Service null";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case SEND_SMS:
                if(locale.equals(Locale.ENGLISH)){
                    return "Send receipt error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case ACQUIRE_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Transaction denied";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALIDPROTOCOL:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid protocol";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            // The English branch for this constant returns an empty string. Because a return
            // statement ends the method, it does not fall through to the default message.
            case CONFIRMTIMEOUT:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case UNKNOWNSERVICE:
                if(locale.equals(Locale.ENGLISH)){
                    return "Unknown service";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALIDREGISTER:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid number register";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case UNKNOWNCLIENT:
                if(locale.equals(Locale.ENGLISH)){
                    return "Unknown user";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case UNKNOWN:
                if(locale.equals(Locale.ENGLISH)){
                    return "Unknown";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case CLIENTINVALIDREGISTER:
                if(locale.equals(Locale.ENGLISH)){
                    return "User invalid register";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case BD_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Internal Error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case SEND_REPORT_REQUEST:
                if(locale.equals(Locale.ENGLISH)){
                    return "Send report request error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case TERMINAL_CONNECTION:
                if(locale.equals(Locale.ENGLISH)){
                    return "Terminal connection error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case DENIED_BY_CARD:
                if(locale.equals(Locale.ENGLISH)){
                    return "Denied by card";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case DENIED_BY_HOST:
                if(locale.equals(Locale.ENGLISH)){
                    // Only this constant's English text is affected if it is changed; its default
                    // text comes from the constructor arguments.
                    return "Denied by hots";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALID_PAN:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid pan";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case TRANSACTION_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Transaction Error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case UNKNOWN_SERVICE_XML:
                if(locale.equals(Locale.ENGLISH)){
                    return "Unknown service xml";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case GATEWAY_COMMUNICATION:
                if(locale.equals(Locale.ENGLISH)){
                    return "Gateway communication";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALID_KEY:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid key";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case NO_PRODUCTS:
                if(locale.equals(Locale.ENGLISH)){
                    return "No products";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PRODUCT_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Products error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case VERIFY_PRODUCTS_ERROR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Verify products error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case CVV_PERMISSION:
                if(locale.equals(Locale.ENGLISH)){
                    return "Cvv permission denied";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALID_MODE:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid mode";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALID_AMOUNT:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid amount";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALID_INSTALMENTS:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid instalments";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case CARD_CHIP:
                if(locale.equals(Locale.ENGLISH)){
                    return "Card with chip";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case NO_TLV_DATA:
                if(locale.equals(Locale.ENGLISH)){
                    return "No tlv data";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_INVMODEL:
                if(locale.equals(Locale.ENGLISH)){
                    return "Invalid model";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_NOFUNC:
                if(locale.equals(Locale.ENGLISH)){
                    return "No function";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_TABERR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Table load error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_NOAPPLIC:
                if(locale.equals(Locale.ENGLISH)){
                    return "No application";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            // Returns an empty English string, unlike its neighbours PP_TABERR and PP_UNKNOWNSTAT,
            // which have real English texts.
            case PP_COMMERR:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_UNKNOWNSTAT:
                if(locale.equals(Locale.ENGLISH)){
                    return "Unknown status";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_RSPERR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Response error";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            // PP_COMMTOUT and TIME_OUT share the same English text, so English output cannot
            // distinguish the two.
            case PP_COMMTOUT:
                if(locale.equals(Locale.ENGLISH)){
                    return "Time out";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_INTERR:
                if(locale.equals(Locale.ENGLISH)){
                    return "Internal errir";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            // From this case through TRANSACTION_ALREADY_CANCELED, both branches return an empty
            // string. An English caller therefore gets an empty string for these constants, while
            // any other locale still falls through to the default message.
            case PP_MCDATAERR:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_ERRPIN:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_NOCARD:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_PINBUSY:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CARDNAUTH:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_NOBALANCE:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_LIMITEXC:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CARDNOTEFFECT:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_VCINVCURR:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CTLSSMULTIPLE:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CTLSSCOMMERR:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CTLSSINVALIDAT:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CTLSSPROBLEMS:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CTLSSAPPNAV:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CTLSSAPPNAUT:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case CARD_INVALIDATED:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case INVALID_INSTALMENTS_RANGE:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CARDAPPNAUT:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_CARDAPPNAV:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            case PP_ERRCARD:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
            // Last constant handled by the switch. A locale that fails both tests here leaves the
            // switch and reaches the return below.
            case TRANSACTION_ALREADY_CANCELED:
                if(locale.equals(Locale.ENGLISH)){
                    return "";
                } else if (locale.equals(LanguageEnum.SPANISH)){
                    return "";
                }
        }
        // Reached for constants with no case in the switch and for any locale that matched neither
        // test along the fall-through path. It returns the same text as the no-argument
        // toString().
        return toString();
    }
}
