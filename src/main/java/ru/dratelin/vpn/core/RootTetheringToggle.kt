package ru.dratelin.vpn.core

private suspend fun HotspotShareManager.applyRootTransparentTethering(enable: Boolean) {
        // Every delete ends in "|| true", so a rule that is absent cannot fail teardown, and the
        // state is reset whatever the commands return.
        if (!enable) {
            runRootCommands(listOf(
                "iptables -t nat -D PREROUTING -i swlan+ -p tcp -j REDIRECT --to-ports $httpPort 2>/dev/null || true",
                "iptables -t nat -D PREROUTING -i ap+ -p tcp -j REDIRECT --to-ports $httpPort 2>/dev/null || true",
                "iptables -t nat -D PREROUTING -i rndis+ -p tcp -j REDIRECT --to-ports $httpPort 2>/dev/null || true",
                "ip rule del pref 17900 2>/dev/null || true"
            ))
            _state.value = _state.value.copy(
                rootNatEnabled = false,
                rootStatusMessage = "Без root (Прокси / PAC)"
            )
            return
        }

        // The ip rule adds swallow their own errors, so an existing rule does not make rootOk
        // false.
        val rootOk = runRootCommands(listOf(
            "sysctl -w net.ipv4.ip_forward=1",
            "ip rule add from 192.168.43.0/24 lookup main pref 17900 2>/dev/null || true",
            "ip rule add from 192.168.187.0/24 lookup main pref 17901 2>/dev/null || true",
            "iptables -t filter -I FORWARD -j ACCEPT",
            "iptables -t nat -I POSTROUTING -o tun0 -j MASQUERADE 2>/dev/null || iptables -t nat -I POSTROUTING -o xray0 -j MASQUERADE 2>/dev/null || true"
        ))

        if (rootOk) {
            _state.value = _state.value.copy(
                rootNatEnabled = true,
                rootStatusMessage = "Root NAT активен (прозрачный tun0)"
            )
        } else {
            _state.value = _state.value.copy(
                rootNatEnabled = false,
                rootStatusMessage = "Root недоступен • Используйте Прокси / PAC"
            )
        }
    }
