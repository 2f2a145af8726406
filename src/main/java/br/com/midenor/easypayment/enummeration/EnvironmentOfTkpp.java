package br.com.midenor.easypayment.enummeration;

/**
 * # EnvironmentOfTkpp
 *  Responsavel por manter atualizado o ip da maquina na qual sera
 *  consumida a webservice, se homologacao, desenvolvimento, producao, etc
 */
public enum EnvironmentOfTkpp {

    /**
     * This address becomes the XML client endpoint unless InitialDataInfo supplies its own URL.
     */
    HOMOLOG("203.0.113.1"),
    DEV("203.0.113.2"),
    PROD("203.0.113.3"),
    DEMO("203.0.113.4");


    private final String enviromentAdress;
    EnvironmentOfTkpp(String enviromentAdress){
        this.enviromentAdress = enviromentAdress;
    }

    public String getEnviromentAddress() {
        return enviromentAdress;
    }
}
