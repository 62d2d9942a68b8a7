/*
 * Runs a signing task on demand rather than on a schedule. sign prints the task name and runs the
 * task headless through the given renderer. It catches a disconnected socket, both kinds of
 * timeout, repository errors and execution failures, and reports each as a warning or error line
 * on that renderer, so none of these reach the caller.
 */
package com.r3.enm.services.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.signer.process.SigningProcessImpl
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

class ManualSigningProcessImpl<T : SigningTask>(name: String,
                                                type: SigningType,
                                                subZoneId: Long?,
                                                signingTask: T) :
        SigningProcessImpl<T>(name, type, subZoneId, signingTask) {

    /**
     * Reports the process as unscheduled, so sign is its only way to run.
     */
    override val scheduled: Boolean = false
    override fun sign(renderer: Renderer) {
        renderer.printLine("Running signing task $name")
        try {
            signingTask.runHeadless(renderer)
        }catch (e: NetworkServicesSocketNotConnectedException){
            // A disconnected client is reported as a suspended task, not a failure. No retry is
            // made here.
            renderer.printWarning("client currently disconnected, task:$name, state:suspended")
        }catch (e: TimeoutException){
            renderer.printWarning("time out, please retry")
        }catch (e: NetworkServicesSocketTimeoutException){
            renderer.printWarning("time out, please retry")
        }catch (e: RepositoryException){
            renderer.printWarning(e)
        }catch (e: ExecutionException) {
            renderer.printError("An exception occurred whilst attempting to run signing task $name. A possible cause is incorrectly configured SSL settings. Message=${e.message}")
        }
    }
}
