/*
 * Tracks one session's working state and when it last changed. It loads the timeout and the "plr"
 * option from the config in j_2. It starts the task k_2 on a new thread or inline, depending on
 * "crt". Cancelling sets e_3 and moves a non-idle session to exiting; from exiting only exited is
 * accepted, and exited is final. The static a(long, int) throws once elapsed time exceeds a
 * timeout.
 */
package com.iflytek.msc.a;

import android.content.Context;
import android.os.SystemClock;

import com.iflytek.speech.SpeechError;

/**
 * 语音会话基类
 * 
 */
public class a_2
{
    protected int a = 30000;

    protected boolean b_3 = true;

    /**
     * 会话Session id
     */
    protected String c_3 = null;

    protected Context d_3 = null;

    /**
     * 配置参数
     */
    private com.iflytek.b.a_2 j_2 = new com.iflytek.b.a_2();

    /**
     * 会话取消
     */
    protected volatile boolean e_3 = false;

    /**
     * 工作状态
     */
    protected volatile a_3 f = a_3.idle;

    /**
     * 状态发生变化的时间
     */
    protected long g_2 = 0;

    /**
     * 超时时间
     */
    protected int h = 20000;

    /**
     * 错误
     */
    protected SpeechError i_2 = null;

    /**
     * 构造函数
     */
    public a_2(Context c)
    {
        d_3 = c;
        e_3 = false;
    }

    public static enum a_3
    {
        idle, init, start, recording, stoprecord, waitresult, exiting, exited
    }

    /**
     * 空实现，供子类覆盖
     */
    protected void g() throws Exception
    {
    }

    /**
     * 获取当前类名
     */
    protected String j()
    {
        return this.getClass().toString();
    }

    protected void a(String content)
    {
        j_2.a(content, com.iflytek.b.b.a);
    }

    /**
     * 更新运行状态，已退出或退出中时只接受切换到已退出
     */
    protected synchronized void a(a_3 state)
    {
        // Example: while exiting, a request for recording is dropped; a request for exited goes
        // through, after which every further change is dropped.
        if (this.f == a_3.exited
                || (this.f == a_3.exiting && state != a_3.exited))
        {
            return;
        }
        com.iflytek.msc.f.e.a("setStatus success=" + state);
        this.f = state;
        // g_2 moves only on accepted changes, using the monotonic clock so wall-clock changes do
        // not affect it.
        g_2 = SystemClock.elapsedRealtime();
    }

    /**
     * 返回状态
     */
    protected synchronized a_3 c()
    {
        return this.f;
    }

    /**
     * 停止工作
     */
    protected synchronized void b()
    {
        if (f != a_3.idle)
        {
            // An idle session keeps its state, so cancelling before f() records the cancel only in
            // e_3 and still lets the state move to init.
            a(a_3.exiting);
        }
    }

    /**
     * 工作完成
     */
    protected void h()
    {
        a(a_3.exited);
    }

    /**
     * 取消工作
     * 
     */
    public void a()
    {
        e_3 = true;
        b();
    }

    /**
     * 加载配置项
     */
    protected void i()
    {
        // The current h is passed as the default, so a missing "timeout" key keeps 20000.
        h = j_2.a("timeout", h);

        // 默认为false
        b_3 = j_2.a("plr", false);
    }

    /**
     * 启动会话，"crt" 为 true 时在新线程中执行
     * 
     */
    protected void f()
    {
        a(a_3.init);
        if (j_2.a("crt", true))
        {
            // In both branches the state is already init before k_2 runs.
            Thread thread = new Thread(k_2);
            thread.start();
        }
        else
        {
            k_2.run();
        }
    }

    /**
     * 启动会话时执行的任务
     */
    private Runnable k_2 = new b(this);

    /**
     * 获取会话Id
     */
    public String d()
    {
        return this.c_3;
    }

    /**
     * 获取会话配置参数
     */
    public com.iflytek.b.a_2 e()
    {
        return this.j_2;
    }

    /**
     * 设置配置参数
     */
    protected void a(com.iflytek.b.a_2 config)
    {
        this.j_2 = config.b();
    }

    /**
     * 检测语音会话是否超时
     * 
     * @throws SpeechError
     */
    public static void a(long curStartTime, int timeout)
            throws SpeechError
    {
        // Example: with a start at 1000 ms and a timeout of 20000, a check at 21001 ms throws,
        // while one at exactly 21000 passes because the test is strictly greater.
        if (SystemClock.elapsedRealtime() - curStartTime > timeout)
            throw new SpeechError(2, 30000);
    }
}
