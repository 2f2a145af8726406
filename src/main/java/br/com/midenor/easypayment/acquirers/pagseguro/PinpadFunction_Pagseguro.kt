/*
 * Builds card data and encrypts it on a pinpad with working keys taken from a product. encryptCard
 * first uses the working-key search, which sends a zero block under each key until a cryptogram
 * equals that key's challenge. It then assembles a hex block from a random value, track 2, the CVV
 * and the middle of the PAN, and the hex of track 1. The chained encryptBuffer encrypts that block
 * 16 characters at a time, feeding each cryptogram in as the next piece's IV. Results go back
 * through callbacks, null on failure; toHex, xor and mode are helpers that these steps share.
 */
package br.com.midenor.easypayment.acquirers.pagseguro

import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo
import br.com.midenor.easypayment.data.domain.response.server.Product
import br.com.midenor.easypayment.data.domain.response.terminal.Card
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip
import br.com.midenor.easypayment.data.domain.response.terminal.CardStripe
import br.com.midenor.easypayment.data.domain.response.terminal.CardTyped
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse
import br.com.midenor.easypayment.enummeration.BcCommands
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum
import br.com.midenor.easypayment.error.TransactionException
import br.com.midenor.easypayment.functions.communication.Communicate
import br.com.midenor.easypayment.functions.pinpad.BCPinPad
import br.com.midenor.easypayment.functions.pinpad.PinPadFunctions
import br.com.midenor.easypayment.util.CLog
import java.security.SecureRandom

@Throws(TransactionException::class)
fun PinPadFunctions.encryptCard(
    card: Card,
    amount: String,
    product: Product,
    getTerminalResponse: GetTerminalResponse,
    communicate: Communicate<String, String>,
    callback: (pinBlock: String?, keyId: String?) -> Unit
) {
    CLog.e("Encrypt card function")
    // A copy of the product's list, so the search works on a fixed snapshot.
    val workingKeys = ArrayList(product.pagSeguroData.workingKeys.list)
    CLog.e("workingKeys size ${workingKeys.size}")
    encryptBuffer(
        product = product,
        workingKeys = workingKeys,
        device = communicate
    ) { workingKey ->
        if (workingKey != null) {
            CLog.e("workingKeyCorrect")
            val serialNumber = getTerminalResponse.serialNumber
            // Needs a serial of at least 8 characters and a track 2 of at least 6, or substring
            // throws; the IV is the hex of those 8 characters XORed with the track's first 6
            // characters plus the amount padded to 10 digits, so 1500 becomes 0000001500.
            val snFirstEightChars = serialNumber.substring(0, 8)
            val snFirstEightCharsHex = snFirstEightChars.toByteArray().toHex()
            val stripe2 = card.stripeTwo.substring(0, 6) + amount.padStart(10, '0')
            val firstXor = snFirstEightCharsHex!!.xor(stripe2)


            val random = ByteArray(8)
            SecureRandom().nextBytes(random)
            val randomHex = random.toHex()
            // Takes the text after the first = of track 2, padded with 0 or cut to exactly 16
            // characters; a track 2 without = throws here.
            val equalsStripe2 = card.stripeTwo.split("=")[1].padEnd(16, '0')
                .substring(0, 16)
            val cvv =
                when (card) {
                    is CardChip -> ""
                    is CardTyped -> card.cvv
                    is CardStripe -> card.cvv
                    else -> ""
                }
            // A null CVV becomes FFFFF, and so does a chip card's empty one; for CVV 123 and PAN
            // 4111111111111111 this gives FF123 plus 111111 (positions 6 to 11), padded to
            // FF12311111100000.
            val cardData = ((cvv?.padStart(5, 'F')
                ?: "FFFFF") + card.pan.substring(6, card.lengthPan - 4)).padEnd(16, '0')
            CLog.e("random + equalsStripe2 + cardData")
            var firstBlockFinal = randomHex + equalsStripe2 + cardData
            var field55Hex = ""
            if (!card.stripeOne.isNullOrBlank())
                field55Hex = card.stripeOne!!.toByteArray().toHex()!!
            // Pads with 03 until the length is a multiple of 8, so 10 hex characters become 16; an
            // empty track 1 adds nothing.
            while (field55Hex.length % 8 != 0) field55Hex += "03"
            CLog.e("block1 block2")
            firstBlockFinal += field55Hex
            encryptBuffer(
                block = firstBlockFinal,
                iv = firstXor,
                product = product,
                workingKey = workingKey,
                device = communicate
            ) {
                CLog.e("encryptBuffer ok")
                // Receives the matched key's id even when the chained encryption failed and passed
                // a null block.
                callback.invoke(it, workingKey.keyId)
            }
        } else {
            CLog.e("workingKey Error")
            callback.invoke(null, null)
        }
    }
}

/**
 * Counts an array whose bytes are all zero as empty, as well as a null or zero-length one.
 */
fun ByteArray?.isNullOrEmpty(): Boolean {
    if (this == null || this.isEmpty()) {
        return true
    }

    for (b in this) {
        if (b != 0.toByte()) {
            return false
        }
    }

    return true
}

fun ByteArray?.toHex(): String? {
    if (this.isNullOrEmpty()) {
        return ""
    }
    // Each byte becomes two uppercase hex digits, 0xFF as FF, and the list's brackets, commas and
    // spaces are stripped, so bytes 0x0A, 0xFF give 0AFF.
    return this!!.map { it ->
        String.format("%02X", it)
    }.toString().replace(Regex("[\\[\\], ]"), "")
}


// Criptografa o bloco em partes de 16 caracteres, usando cada criptograma como iv da parte seguinte
fun PinPadFunctions.encryptBuffer(
    position: Int = 0,
    block: String,
    iv: String,
    result: String = "",
    product: Product,
    workingKey: WorkingKey,
    device: Communicate<String, String>,
    callback: (pinBlock: String?) -> Unit
) {
    CLog.e("Block iv $iv ")
    // Piece number position covers the 16 characters starting at 16*position; once past the end,
    // the collected result is returned, which is empty for an empty block.
    val startIndex = position * 16
    if (startIndex >= block.length) {
        callback.invoke(result)
        return
    } else {
        val finalIndex = startIndex + 16
        val blockSub = if (block.length >= finalIndex)
            block.substring(startIndex, finalIndex)
        else block.substring(startIndex)
        CLog.e("blockSub startIndex $startIndex finalIndex $finalIndex")
        val xor = blockSub.xor(iv)
        CLog.e("xor")
        // A short last piece is filled with F up to 16 characters after the XOR, so an 8-character
        // tail gets 8 F.
        val remains = "".padEnd(16 - xor.length, 'F')
        val request = BCPinPad.PP_EncryptBuffer(
            product.encryptModePan.mode(),
            product.indexOfCipher,
            workingKey.value,
            "${xor}${remains}"
        )
        CLog.e("Encrypt request")
        val response = device.sendAndWaitAnswer(
            request,
            BcCommands.PP_ENCRYPT_BUFFER
        )
        val status =
            convertTerminalResponse(response)
        CLog.e("Result encrypt $response")
        if (status == ServiceErrorEnum.NO_ERROR) {
            val encrypt = encryptBufferResponse(response)
            // The cryptogram becomes both the next piece's IV and part of the result, so the
            // pieces are sent to the pinpad one exchange at a time, in order.
            encryptBuffer(
                position + 1,
                block,
                encrypt.cryptogram,
                result + encrypt.cryptogram,
                product,
                workingKey,
                device,
                callback
            )
        } else {
            CLog.e("Encrypt error")
            callback.invoke(null)
        }
    }
}

// Procura a working key cujo criptograma de zeros bate com o challenge
@Throws(TransactionException::class)
fun PinPadFunctions.encryptBuffer(
    position: Int = 0,
    product: Product,
    workingKeys: ArrayList<WorkingKey>,
    device: Communicate<String, String>,
    callback: (workingKey: WorkingKey?) -> Unit
) {
    // Once every key has been tried without a match, the callback gets null.
    if (position == workingKeys.size) {
        callback.invoke(null)
        return
    }
    val workingKey = workingKeys[position].value
    val request = BCPinPad.PP_EncryptBuffer(
        product.encryptModePan.mode(),
        product.indexOfCipher,
        workingKey,
        "".padEnd(16, '0')
    )
    CLog.e("Request encrypt $request")
    val response = device.sendAndWaitAnswer(
        request,
        BcCommands.PP_ENCRYPT_BUFFER
    )
    CLog.e("Result encrypt $response")
    if (convertTerminalResponse(response) == ServiceErrorEnum.NO_ERROR) {
        val result = encryptBufferResponse(response)
        // A key whose cryptogram of 16 zeros differs from its challenge, or whose request failed,
        // is skipped and the next index is tried.
        if (result.cryptogram == workingKeys[position].challenge) {
            CLog.e("Array list cryptogram ${workingKeys[position]}")
            callback.invoke(workingKeys[position])
        } else {
            encryptBuffer(position + 1, product, workingKeys, device, callback)
        }
    } else {
        encryptBuffer(position + 1, product, workingKeys, device, callback)
    }
}

/**
 * XORs two hex strings digit by digit over the receiver's length, so the key must be at least as
 * long; 1A xor 33 gives 29 (1^3=2, 10^3=9).
 */
fun String.xor(key: String): String {
    val hex: (Char) -> Int = {
        when {
            it.isDigit() -> it - '0'
            it in 'A'..'F' -> it - 'A' + 10
            else -> -1
        }
    }

    return buildString {
        toCharArray().forEachIndexed { index, char ->
            val one = hex(char.uppercaseChar())
            val two = hex(key.toCharArray()[index].uppercaseChar())
            append("0123456789ABCDEF"[one xor two])
        }
    }
}

/**
 * Any name other than the four listed, including one that differs only in case, falls back to
 * DUKPT_3DES.
 */
fun String.mode(): String {
    return when (this) {
        "MASTER_KEY_WORKING_DES" -> GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_DES.toString()
        "DUKPT_DES" -> GetDataCardInfo.ModeOfCriptografy.DUKPT_DES.toString()
        "MASTER_KEY_WORKING_3DES" -> GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_3DES.toString()
        "DUKPT_3DES" -> GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES.toString()
        else -> GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES.toString()
    }
}
