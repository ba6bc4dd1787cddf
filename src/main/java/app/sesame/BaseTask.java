/*
 * Runs doWork under the host's lock, skips it if the thread was interrupted, and passes any
 * RuntimeException to the host's parent.
 */
package app.sesame;

abstract class BaseTask implements Runnable {
	
	private QueryRunnerState host;

	@Override
	public void run() {
		this.host.lock.lock();
		try{
			if(Thread.interrupted()){
				return;
			}
			this.doWork();
		}
		catch(RuntimeException re_0){
			this.host.parent.onFailure(re_0);
			return;
		}
		finally {
			this.host.lock.unlock();
		}
	}
	BaseTask(QueryRunnerState host){
		this.host = host;
	}
	protected abstract void doWork();
}
