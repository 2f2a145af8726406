/*
 * Shared state and pin pad helpers for acquirer operations, with fields taken from
 * TransactionOptions plus a timer and a nullable Communicate link. When the timer fires
 * onTimeExceed, the pending request is marked as a user cancel and the link is closed through
 * finishCommunication. The display helpers check the timer first, then send a screen with
 * sendAndWaitAnswer and pause. The gateway checks show the error on the terminal and then throw
 * TransactionException.
 */
package br.com.midenor.easypayment.acquirers

import android.content.Context
import android.util.Log
import br.com.midenor.easypayment.controller.TransactionMain
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo
import br.com.midenor.easypayment.data.domain.response.terminal.Card
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse
import br.com.midenor.easypayment.enummeration.BcCommands
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum
import br.com.midenor.easypayment.error.TransactionException
import br.com.midenor.easypayment.functions.communication.Communicate
import br.com.midenor.easypayment.functions.pinpad.PinPadFunctions
import br.com.midenor.easypayment.util.CLog
import br.com.midenor.easypayment.util.CString
import br.com.midenor.easypayment.util.CTimer

abstract class BaseOperation(transactionOptions: TransactionOptions): CTimer.OnTimeExceed {
    var context: Context = transactionOptions.context
    /**
     * finishCommunication sets this to null after closing the link. After that, calls made through
     * ?. are skipped, and the !! in showTerminalMessage throws, which its catch then logs.
     */
    var communicate: Communicate<String, String>? = transactionOptions.communicate
    /**
     * showTerminalMessage calls verify on this timer before it displays anything, and
     * finishCommunication stops it and reads timeExceeded.
     */
    var cTimer: CTimer = CTimer(40)
    var main: TransactionMain = transactionOptions.main
    var pinPadFunctions: PinPadFunctions = transactionOptions.pinPadFunctions
    var initialDataInfo: InitialDataInfo = transactionOptions.initialDataInfo
    var messageResponse: String = ""
    var card: Card = transactionOptions.card
    var getTerminalResponse: GetTerminalResponse = transactionOptions.getTerminalResponse

    /**
     * Each cleanup step has its own try, so a failure while aborting does not stop the link from
     * being closed.
     */
    override fun onTimeExceed() {
        CLog.e("\tTIME EXCEED!")
        try {
            abortDeviceLoop()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            finishCommunication()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun abortDeviceLoop() {
            // USER_CANCEL is set only when nothing has been requested yet, so an existing result
            // is kept.
            if (main.getObjectRequested() == null) {
                main.setObjectRequested(ServiceErrorEnum.USER_CANCEL)
            }
    }

    /**
     * Synchronized so the timeout callback and the normal flow cannot close the link at the same
     * time. The first call nulls communicate, so a later call only stops the timer.
     */
    @Synchronized
    fun finishCommunication() {
        Log.e("LOG","finishCommunication")

        try {
            cTimer.stop()

            if( communicate != null ) {
                val companyName = initialDataInfo.companyName

                // On timeout, the TIME_OUT text is shown and the code waits 1000 ms so it is
                // visible before the port closes.
                if( cTimer.timeExceeded())
                {
                    communicate?.writeBluetoothData(pinPadFunctions.showScreen(ServiceErrorEnum.TIME_OUT.toString() ))
                    Thread.sleep(1000)
                }

                // When a company name exists, it is centered and passed to closePort. Otherwise
                // closePort takes no text.
                if( companyName != null ) {
                    communicate?.writeBluetoothData(pinPadFunctions.closePort(CString.centerBcMessage( companyName )))
                }
                else {
                    communicate?.writeBluetoothData(pinPadFunctions.closePort())
                }

                communicate?.finishSocketConnection()
                communicate = null
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

    }

    protected fun abortTerminalLoop(){
        try {
            if (communicate != null) {
                communicate!!.sendAndWaitAnswer( pinPadFunctions.abortFunction(), BcCommands.PP_ABORT)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    @Throws(TransactionException::class)
    fun showTerminalMessage(messageToShow: String, timeWait: Int) {

        // verify runs outside the try, so anything it throws reaches the caller, unlike send
        // errors.
        cTimer.verify()

        try {
            CLog.w( "Message Displayed: " +   pinPadFunctions.showScreen(messageToShow))
            val response = communicate!!.sendAndWaitAnswer(
                    pinPadFunctions.showScreen(messageToShow),
                    BcCommands.PP_DYSPLAY)
            CLog.w( "Message Displayed Resoinse : " + messageResponse)
            // Send or response-check failures are caught and only logged, so the pause below still
            // runs.
            pinPadFunctions.testTerminalResponse( pinPadFunctions.convertTerminalResponse(response))

        } catch (e: Exception) {
            e.printStackTrace()
            CLog.e("Critical ERROR on showTerminalMessage")
        }
        try {
            // timeWait is in milliseconds. An interrupt is logged and ends the pause early.
            Thread.sleep(timeWait.toLong())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    @Throws(TransactionException::class)
    fun showTerminalMessage(messageToShow: List<String>) {
        cTimer.verify()

        // Messages show in list order, 2000 ms each, so three messages take at least 6 s.
        for (message in messageToShow) {
            showTerminalMessage(message, 2000)
        }
    }

    @Throws(TransactionException::class)
    open protected fun testGateWayTableResponse(serviceErrorEnum: ServiceErrorEnum) {

        // NO_ERROR returns quietly. Any other value shows its text in initialDataInfo.language for
        // 2000 ms, then throws.
        if (serviceErrorEnum != ServiceErrorEnum.NO_ERROR) {

            val messageToScreen = serviceErrorEnum.toString( initialDataInfo.language )

            showTerminalMessage(messageToScreen, 2000)

            throw TransactionException(serviceErrorEnum)
        }
    }

    @Throws(TransactionException::class)
    open protected fun testGateWayTableResponse(
            serviceErrorEnum: ServiceErrorEnum,
            errors: List<String>?
    ) {
        // Null or empty errors fall back to the single-enum overload, which shows the enum's own
        // text.
        if (errors.isNullOrEmpty()) return testGateWayTableResponse(serviceErrorEnum)
        // The gateway's own messages are shown and carried in the exception.
        if (serviceErrorEnum != ServiceErrorEnum.NO_ERROR) {
            showTerminalMessage(errors)
            throw TransactionException(serviceErrorEnum, errors)
        }
    }

    /**
     * The default does nothing, so every status passes unless a subclass overrides it.
     */
    @Throws(TransactionException::class)
    open public fun testTerminalResponse(serviceErrorEnum: ServiceErrorEnum ) {

    }


}
