/*
 * Posted by the recognizer 5 s after a non-final result. When it runs, it reports the parser's
 * accumulated text as final and clears it, so the next result starts a fresh sentence.
 */
package com.melsalio.host.iflytek;

class ResultFlushTask implements Runnable
{
    final IflytekSpeechRecognizer owner;

    ResultFlushTask(IflytekSpeechRecognizer owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        if (owner.callback != null && owner.resultParser.resultText.length() > 0)
        {
            owner.callback.onRecognized(owner.resultParser.resultText.toString(), true);
            owner.resultParser.resultText.setLength(0);
        }
    }
}
