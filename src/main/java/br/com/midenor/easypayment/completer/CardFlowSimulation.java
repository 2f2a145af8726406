/*
 * Static factories for every object used in the card flow: the terminal, PIN and chip responses,
 * the card-read, chip, PIN and finish-chip requests, and the card itself. None of them builds an
 * object, so any caller must handle a null result before reading fields from it.
 */
package br.com.midenor.easypayment.completer;

import br.com.midenor.easypayment.data.domain.request.FinishChipInfo;
import br.com.midenor.easypayment.data.domain.request.GetCardInfo;
import br.com.midenor.easypayment.data.domain.request.GetPinInfo;
import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.data.domain.response.terminal.GetPinResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GoOnChipResponse;
import br.com.midenor.easypayment.error.TransactionException;

/**
 *  Simulated card flow objects; every method currently returns null.
 */
public class CardFlowSimulation {

    public static GetTerminalResponse getSimulatedTerminalResponse()
    {
        return null;
    }

    public static GetPinResponse getSimulatedPinResponse()
    {
        return null;
    }

    public static GoOnChipResponse getSimulatedGoOnChipResponse() {
        return null;
    }

    public static GetCardInfo getSimulatedCardInfo()
    {
        return null;
    }


    public static GoOnChipInfo getSimulatedGoOnChip()
    {
        return null;
    }

    public static GetPinInfo getSimulatedGetPin()
    {
        return null;
    }

    public static FinishChipInfo getSimulatedFinishChip()
    {
        return null;
    }

    /**
     * Only this factory declares TransactionException, so callers must catch or propagate it even
     * though the body returns null without throwing.
     */
    public static Card getSimulatedCard() throws TransactionException {

       return null;
    }
}
