/*
 * Turns card-terminal status and error codes into JSON messages for a Cordova JavaScript callback.
 * informarErro maps a numeric code to a Portuguese message and passes it on with tipo
 * "repetir_processo". All three senders build an object whose action is
 * "informarStatusMaquininha", log it and deliver it as a kept OK result, so the one callback
 * stored at construction can receive many updates. Without a callback the message is only logged.
 */
package com.evdanor.meuentregador;

import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class MaquininhaResponse{ 
	
	/**
	 * Final fields initialized with literals are compile-time constants even though they are not
	 * static, which is what lets informarErro use them as switch labels.
	 */
	public final int  ERRO_ADQUIRENTE_ENCRYPTION_KEY = -2;
	public final int  ERRO_ADQUIRENTE_CONEXAO = -1;
	public final int  ERRO_ADQUIRENTE_NO_PASSOAPASSO = 10;
	public final int  ERRO_ADQUIRENTE_NA_BIBLIOTECA_OPERACAO_ADQUIRENTE = 11;
	public final int  ERRO_MAQUININHA_TIMEOUT_OPERACAO = 12;
	public final int  ERRO_MAQUININHA_CARTAO_RETIRADO = 13;	
	public final int  ERRO_MAQUININHA_INICIALIZACAO_PINPAD = 15;	
	public final int  ERRO_MAQUININHA_TABELAS = 20;	
	public final int  ERRO_MAQUININHA_CHAVES_PINPAD = 42;
	public final int  ERRO_MAQUININHA_CARTAO_NAO_FUNCIONANDO = 60;
	public final int  ERRO_MAQUININHA_CARTAO_NAO_ACEITO = 70;
	public final int  ERRO_ADQUIRENTE_NA_BIBLIOTECA_ADQUIRENTE = 90;
	
	/**
	 * Receives every message; it may be null, in which case the senders only log.
	 */
	private CallbackContext backgroundUpdatesCallback = null; 
	private Context ctx = null;
    /**
     * Constructor
     */
    public MaquininhaResponse(Context ctx, CallbackContext callback) {
    	this.ctx = ctx;
        this.backgroundUpdatesCallback = callback;
    }
	
	/**
	 * Enviar resposta de erro da Adquirente uma resposta generica que é interpretada pelo javascript
	 */		
	public void informarErro(int erro_code) {
		
	        String erro_msg = "";
	        // Codes without a case, such as 14, fall to default and keep the number in the text,
	        // so 14 gives "Erro inesperado, Erro: 14".
	        switch (erro_code) {
	            case ERRO_ADQUIRENTE_CONEXAO:
	                erro_msg = "Erro ao conectar-se com a adquirente";
	                break;
	            case ERRO_ADQUIRENTE_ENCRYPTION_KEY:
	                erro_msg = "Erro na utilização da chave de criptografia";
	                break;
	            case ERRO_ADQUIRENTE_NO_PASSOAPASSO:
	                erro_msg = "Algum passo foi pulado na maquininha";
	                break;
	            case ERRO_ADQUIRENTE_NA_BIBLIOTECA_OPERACAO_ADQUIRENTE:
	                erro_msg = "Erro em uma operação com a biblioteca da adquirente";
	                break;
	            case ERRO_MAQUININHA_CARTAO_RETIRADO :
	                erro_msg = "O Cartão foi retirado ou a operação foi cancelada.";
	                break;
	            case ERRO_MAQUININHA_TIMEOUT_OPERACAO :
	                erro_msg = "Tempo expirado de conexão com a maquininha";
	                break;
	            case ERRO_MAQUININHA_INICIALIZACAO_PINPAD:
	                erro_msg = "Erro ao tentar inicializar a maquininha";
	                break;
	            case ERRO_MAQUININHA_TABELAS:
	                erro_msg = "Erro ao atualizar as tabelas";
	                break;
	            case ERRO_MAQUININHA_CHAVES_PINPAD:
	                erro_msg = "As chaves de segurança da maquininha não permitem essa operação.";
	                break;
	            case ERRO_MAQUININHA_CARTAO_NAO_FUNCIONANDO:
	                erro_msg = "O Cartão não está funcionando corretamente.";
	                break;
	            case ERRO_MAQUININHA_CARTAO_NAO_ACEITO:
	                erro_msg = "Esse cartão não é aceito";
	                break;
	            case ERRO_ADQUIRENTE_NA_BIBLIOTECA_ADQUIRENTE:
	                erro_msg = "Erro na biblioteca da adquirente";
	                break;
	            default:
	                erro_msg = "Erro inesperado, Erro: " + erro_code;
	                break;
	        }
	        
	        Log.d("Abecs" , " Erro: "+ erro_code + "," + "Erro_msg: " + erro_msg);
	        
	        // Ação que será executada e tratada no JS   
	        informarOperacaoMaquininha(erro_msg,"repetir_processo");
    }

    /**
     * Enviar resposta customizada do status da MAQUININHA ou ERRO direto da MAQUININHA
     * Força o tratamento de erro da maquininha
     * @param response Status da maquininha
     */

    public void informarOperacaoMaquininhaTipo(final String response,final String tipo,final String variavel) {
    	
        // Same shape as the two-argument informarOperacaoMaquininha plus a "variavel" key; on
        // Android, put with a null value leaves that key out.
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "informarStatusMaquininha");
            obj.put("resposta", response);
            obj.put("variavel", variavel);
            obj.put("tipo", tipo);
        } catch(Exception ex) {
            // A put failure is only logged; the object is still sent with whatever keys were added
            // before it.
            Log.d("Abecs", "REQURL ERROR JSON CALLBACK: "+ex.getMessage());
        }

        Log.d("Abecs", "FSD: "+ obj.toString());
        
        if(backgroundUpdatesCallback != null){
            PluginResult result;
            result = new PluginResult(PluginResult.Status.OK, obj);
            // Keeping the callback lets later results reach the same JavaScript handler instead of
            // closing it after this one.
            result.setKeepCallback(true);
            backgroundUpdatesCallback.sendPluginResult(result);
        } else {
            Log.d("Abecs", "REQURL: NULL BACKGROUND UPDATE CALLBACK");
        }

    }

	/**
	 * Enviar resposta customizada do status da MAQUININHA ou ERRO direto da MAQUININHA
	 * Força o tratamento de erro da maquininha
	 * @param response Status da maquininha
	 */

	public void informarOperacaoMaquininha(final String response,final String tipo) {
	    
    	
        // informarErro sends through this overload, so its messages carry the text under
        // "resposta" and "repetir_processo" under "tipo".
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "informarStatusMaquininha");
            obj.put("resposta", response);
            obj.put("tipo", tipo);
        } catch(Exception ex) {
            Log.d("Abecs", "REQURL ERROR JSON CALLBACK: "+ex.getMessage());
        }

        Log.d("Abecs", "FSD: "+ obj.toString());
        
        if(backgroundUpdatesCallback != null){
            PluginResult result;
            result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            backgroundUpdatesCallback.sendPluginResult(result);
        } else {
            Log.d("Abecs", "REQURL: NULL BACKGROUND UPDATE CALLBACK");
        }

    }

    /**
     * Unlike the two-argument overload, the second argument goes under "acao", not "tipo", and the
     * code travels as a string under "erro_code".
     */
    public void informarOperacaoMaquininha(final String response,final String acao,final String erro_code) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "informarStatusMaquininha");
            obj.put("resposta", response);
            obj.put("erro_code",erro_code);
            obj.put("acao", acao);
        } catch(Exception ex) {
            Log.d("Abecs", "REQURL ERROR JSON CALLBACK: "+ex.getMessage());
        }

        Log.d("Abecs", "FSD: "+ obj.toString());

        if(backgroundUpdatesCallback != null){
            PluginResult result;
            result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            backgroundUpdatesCallback.sendPluginResult(result);
        } else {
            Log.d("Abecs", "REQURL: NULL BACKGROUND UPDATE CALLBACK");
        }

    }

}
